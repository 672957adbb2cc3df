// Stand-in for the security service that the SQL server's login asks (ThriftAuthenticator and
// ThriftHandler.Authenticate): no package serves it, so this small HTTP server answers
// GET /v1/preauth/validateAuth on 127.0.0.1, checking the Basic credentials against the users it
// was given. Run: bin/run stubs.SecurityService <port> <user:password>...
package stubs

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.util.Base64

import com.sun.net.httpserver.{HttpExchange, HttpServer}

object SecurityService {

  def start(port: Int, users: Map[String, String]): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/v1/preauth/validateAuth", (exchange: HttpExchange) => {
      val header = Option(exchange.getRequestHeaders.getFirst("Authorization")).getOrElse("")
      val credentials =
        if (header.startsWith("Basic "))
          new String(Base64.getDecoder.decode(header.substring(6).trim), StandardCharsets.UTF_8)
        else ""
      val (user, password) = credentials.span(_ != ':')
      val (status, body) =
        if (exchange.getRequestMethod == "GET" && password.nonEmpty && users.get(user).contains(password.substring(1)))
          (200, "{\"_messageCode_\":\"success\"}")
        else
          (401, "{\"_messageCode_\":\"error\",\"_statusCode_\":401,\"message\":\"Invalid user name or password\"}")
      val bytes = body.getBytes(StandardCharsets.UTF_8)
      exchange.getResponseHeaders.set("Content-Type", "application/json")
      exchange.sendResponseHeaders(status, bytes.length)
      exchange.getResponseBody.write(bytes)
      exchange.close()
    })
    server.start()
    server
  }

  def main(args: Array[String]): Unit = {
    if (args.length < 2) {
      println("Usage: stubs.SecurityService <port> <user:password>...")
      sys.exit(1)
    }
    val users = args.tail.map(_.span(_ != ':')).map { case (u, p) => (u, p.drop(1)) }.toMap
    val server = start(args(0).toInt, users)
    println("Security service stand-in on 127.0.0.1:" + server.getAddress.getPort)
  }
}
