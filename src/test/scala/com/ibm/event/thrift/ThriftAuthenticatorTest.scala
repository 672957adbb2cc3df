/*
 * Checks ThriftAuthenticator against a SecurityService started on a free port with one account and
 * found through system properties. The right password passes, and a wrong password or an empty
 * user throws AuthenticationException.
 */
package com.ibm.event.thrift

import javax.security.sasl.AuthenticationException

import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import org.scalatest.{FlatSpec, Matchers}

import stubs.SecurityService

@RunWith(classOf[JUnitRunner])
class ThriftAuthenticatorTest extends FlatSpec with Matchers {

  "ThriftAuthenticator" should "log in a known user and refuse others with the service's message" in {
    val service = SecurityService.start(0, Map("admin" -> "password"))
    // These properties tell the authenticator where the service is; the finally removes them so
    // later suites do not inherit them.
    sys.props("event.security.hostname") = "127.0.0.1"
    sys.props("event.security.port") = service.getAddress.getPort.toString
    try {
      new ThriftAuthenticator().Authenticate("admin", "password")
      val refused = intercept[AuthenticationException] {
        new ThriftAuthenticator().Authenticate("admin", "wrong")
      }
      // The message carries the service's code and text.
      refused.getMessage should include ("code=401")
      refused.getMessage should include ("Invalid user name or password")
      intercept[AuthenticationException] {
        new ThriftAuthenticator().Authenticate("", "password")
      }
    } finally {
      service.stop(0)
      sys.props -= "event.security.hostname"
      sys.props -= "event.security.port"
    }
  }
}
