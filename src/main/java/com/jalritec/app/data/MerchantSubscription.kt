/*
 * A business's subscription as the dashboard reports it; no field of it is read by the app.
 */
package com.jalritec.app.data

class MerchantSubscription
