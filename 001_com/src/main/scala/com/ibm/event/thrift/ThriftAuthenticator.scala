/*
 * Checks a Hive Thrift login by sending the user name and password as HTTP Basic credentials to a
 * validation endpoint and reading its JSON reply. Authenticate resolves host and port, rejects
 * empty values, calls requestValidation, and throws AuthenticationException unless the reply's
 * "_messageCode_" is "success". Host and port are fields that each call overwrites.
 */
package com.ibm.event.thrift

import java.net.{HttpURLConnection, URL}
import java.nio.charset.StandardCharsets
import java.util.Base64
import javax.security.sasl.AuthenticationException

import scala.io.Source
import scala.util.Properties

import org.apache.hive.service.auth.PasswdAuthenticationProvider
import org.json4s.DefaultFormats
import org.json4s.jackson.JsonMethods.parse

import com.ibm.event.common.ConfigurationReader

class ThriftAuthenticator extends PasswdAuthenticationProvider {

  val strSuccess: String = "success"
  var host: String = ""
  var port: String = ""

  @throws[AuthenticationException]
  override def Authenticate(user: String, password: String): Unit = {

    implicit val formats = DefaultFormats

    // configured values take precedence; fall back to the environment
    host = ConfigurationReader.securityHostname
    port = ConfigurationReader.securityPort

    if (host.isEmpty()) {
      host = Properties.envOrElse("INTERNAL_NGINX_SVC_SERVICE_HOST", "")
    }

    if (port.isEmpty()) {
      port = Properties.envOrElse("INTERNAL_NGINX_SVC_SERVICE_PORT_HTTP", "")
    }

    println(s"${host} : ${port}")

    // Fail before any network request if either is still empty after the fallback.
    if (host.isEmpty() || port.isEmpty()) {
      throw new AuthenticationException(s"Thrift: Error validating user: missing host address: host=$host port=$port")
    }

    if (user.isEmpty() || password.isEmpty()) {
      throw new AuthenticationException(s"Thrift: Error validating user")
    }

    // credentials go in the Authorization header of the request
    val res = requestValidation(s"http://$host:$port/v1/preauth/validateAuth", user, password)

    val obj = parse(res)
    // extract throws if the field is missing or not a string, so a reply that is not the expected
    // JSON also ends the login with an exception.
    val msgCode = (obj \ "_messageCode_").extract[String]

    if (msgCode == strSuccess) {
      println(s" Event Store Authentication successful!")
      return
    }
    // Only reached when validation fails; status code and message go into the exception text.
    val code = (obj \ "_statusCode_").extract[Int]
    val msg = (obj \ "message").extract[String]
    throw new AuthenticationException(s"Thrift:Error validating user: code=$code ($msgCode): $msg")
  }

  private def requestValidation(address: String, user: String, password: String): String = {
    val conn = new URL(address).openConnection().asInstanceOf[HttpURLConnection]
    try {
      conn.setRequestMethod("GET")
      // For user "a" and password "b", "a:b" encodes to "YTpi".
      val token = Base64.getEncoder.encodeToString(s"$user:$password".getBytes(StandardCharsets.UTF_8))
      conn.setRequestProperty("Authorization", s"Basic $token")
      // For status 400 and above, read the error stream so a rejection's JSON body still reaches
      // Authenticate.
      val stream = if (conn.getResponseCode >= 400) conn.getErrorStream else conn.getInputStream
      if (stream == null) {
        ""
      } else {
        val source = Source.fromInputStream(stream, "UTF-8")
        try source.mkString finally source.close()
      }
    } finally {
      // Runs whether or not reading succeeds.
      conn.disconnect()
    }
  }
}
