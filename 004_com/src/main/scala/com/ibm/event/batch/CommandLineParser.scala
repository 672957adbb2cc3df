/*
 * Declares the scopt options that turn command-line arguments into a Config: each action returns a
 * copy of the incoming Config with one field changed, so parsing folds the arguments over a
 * starting Config. The u, p, c, f, d and t options are required, while v and the value-less
 * labels(24) option only switch boolean flags on.
 */
package com.ibm.event.batch

import scopt.OptionParser

class CommandLineParser
  extends OptionParser[Config](AppInfo.appName) {

  private final val labels = new Array[String](27)

  head(AppInfo.appName, AppInfo.appVersion)

  help(labels(20)) text labels(15)

  opt[String]('u', labels(7)) required () action { (x, c) =>
    c.copy(dbUser = x)
  } text labels(16)

  opt[String]('p', labels(10)) required () action { (x, c) =>
    c.copy(dbPass = x)
  } text labels(25)

  opt[String]('s', labels(13)) action { (x, c) =>
    c.copy(subscription = x)
  } text labels(2)

  opt[Int]('n', labels(17)) action { (x, c) =>
    c.copy(batchInterval = x)
  } text labels(19)

  opt[Int]('r', labels(12)) action { (x, c) =>
    c.copy(eventsPerSec = x)
  } text labels(22)

  opt[String]('c', labels(21)) required () action { (x, c) =>
    c.copy(dbUrl = x)
  } text labels(5)

  opt[String]('f', labels(14)) required () action { (x, c) =>
    c.copy(csvFile = x)
  } text labels(9)

  opt[String]('e', labels(26)) action { (x, c) =>
    // The help text is labels(23), then the application name, then labels(11), joined by
    // s-interpolation.
    c.copy(endpoints = x)
  } text (StringContext(labels(23), labels(11)).s(AppInfo.appName))

  opt[String]('d', labels(6)) required () action { (x, c) =>
    c.copy(seriesFile = x)
  } text labels(18)

  opt[String]('t', labels(3)) required () action { (x, c) =>
    c.copy(schemaName = x)
  } text labels(8)

  opt[Unit]('v', labels(0)) action { (_, c) =>
    c.copy(verbose = true)
  } text labels(1)

  opt[Unit](labels(24)) action { (_, c) =>
    c.copy(stream = true)
  } text labels(4)

}
