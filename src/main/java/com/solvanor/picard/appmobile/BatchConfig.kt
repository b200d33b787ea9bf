/*
 * Supplies the API key that BatchFlutterPlugin.configureBatch passes to Batch.setConfig.
 */
package com.solvanor.picard.appmobile

class BatchConfig {

  companion object {
    val apiKey: String
      get() = "YOUR_BATCH_API_KEY"
  }
}
