/*
 * Chooses the join request for an order's voice call: answer the given incoming call by id,
 * otherwise start a new one.
 */
package com.jalritec.app

import com.jalritec.app.data.OrderContactApi
import com.jalritec.app.data.OrderVoiceCall

internal suspend fun startOrAnswerCall(incoming: OrderVoiceCall?, api: OrderContactApi, auth: String, order: String) = if (incoming == null) api.startOrderCall(auth, order) else api.answerOrderCall(auth, order, incoming.id)
