/*
 * Signals a failed install-referrer lookup and puts the response code into the error message.
 */
package expo.modules.application

import expo.modules.kotlin.exception.CodedException

class ApplicationInstallReferrerException(
  responseCode: Int
) : CodedException("General error retrieving the install referrer: response code $responseCode")
