/*
 * Authenticates a Hive Thrift user by running an external command built from a security host,
 * port, user and password, then reading the JSON it prints. Host and port come from
 * ConfigurationReader, with environment variables used when they are empty. A missing host or
 * port, or empty credentials, raise AuthenticationException before the command runs. A status
 * other than the success constant turns the JSON error code and details into the exception
 * message.
 */
package com.ibm.event.thrift

import javax.security.sasl.AuthenticationException

import scala.util.Properties
import scala.sys.process._

import org.apache.hive.service.auth.PasswdAuthenticationProvider
import org.json4s._
import org.json4s.jackson.JsonMethods

class ThriftAuthenticator extends PasswdAuthenticationProvider {
  import com.ibm.event.common.ConfigurationReader
import ThriftAuthenticator.strings

  val strSuccess = strings(10)
  // These are reassigned on every Authenticate call, so they keep the last resolved values.
  var host = ""
  var port = ""

  @throws(classOf[AuthenticationException])
  override def Authenticate(user: String, password: String): Unit = {
    try {
      // read the security host and port, falling back to env variables
      host = ConfigurationReader.securityHostname
      port = ConfigurationReader.securityPort

      if (host.isEmpty)
        host = Properties.envOrElse(strings(1), "")

    } catch {
      // pass only AuthenticationException
      case e: AuthenticationException => throw e
    }

    try {
      if (port.isEmpty)
        port = Properties.envOrElse(strings(9), "")
    } catch {
      case e: AuthenticationException => throw e
    }

    // TODO: remove the print
    println(host + strings(0) + port)
    if (host.isEmpty || port.isEmpty)
      throw new AuthenticationException(strings(8) + host
        + strings(6) + port )

    if (user.isEmpty || password.isEmpty)
      throw new AuthenticationException(strings(14))

    // run authentication
    val requestStatement = StringContext(strings(3), "", strings(4), "", "").s(host, port, user, password)
    // The string is split on whitespace and run, and its standard output is returned; a non-zero
    // exit throws a RuntimeException, not AuthenticationException.
    val output = requestStatement.!!

    // parse the json result
    implicit val formats = DefaultFormats
    val json = JsonMethods.parse(output)

    // get status
    val status = (json \ strings(15)).extract[String]
    if (status != strSuccess) {
      // extract throws if the field is missing or not an integer.
      val error_code = (json \ strings(11)).extract[Int]
      val error_details = (json \ strings(5)).extract[String]

      throw new AuthenticationException(strings(12) + error_code +
        strings(7) + status +
        strings(13) + error_details)
    }

    // TODO: REMOVE print
    println(strings(2))

  }
}

object ThriftAuthenticator {

  // the string constants are stored encoded and decoded once on load
  private val strings: Array[String] = {
    // count is shared by both decode calls, so the second blob's segments fill the slots after the
    // first blob's.
    val result = new Array[String](16)
    val mask = Array(106, 87, 89, 63, 81, 42, 32)
    var count = 0

    // each blob holds length-prefixed segments; the first segment's length is given
    def decode(blob: String, firstLength: Int, key: Int): Unit = {
      var segmentLength = firstLength
      // Starting at -1 makes the first step land on 0; after that, each step skips the length
      // character read on the previous pass.
      var pos = -1
      var more = true
      while (more) {
        pos += 1
        val chars = blob.substring(pos, pos + segmentLength).toCharArray
        for (j <- chars.indices)
          chars(j) = (chars(j) ^ (key ^ mask(j % 7))).toChar
        result(count) = new String(chars).intern()
        count += 1
        pos += segmentLength
        if (pos < blob.length) segmentLength = blob.charAt(pos)
        else more = false
      }
    }

    decode("", 3, 68)
    decode("", 29, 47)
    result
  }
}
