/*
 * Defines the loader's scopt option parser. The companion unpacks option names and help texts into
 * one array when it is first initialised, and each option reads its long name and description from
 * that array by index. Each action copies LoadParams with one field replaced, and parsing fails
 * unless the four required options are given.
 */
package com.ibm.event.loader

object CommandLineParser {

    // Option names and descriptions, unmasked from length-prefixed packed segments.
    private val helpTexts : Array[String] = {
        // Options read indices 0 to 17, so the loop must fill all eighteen slots.
        val texts = new Array[String](18)
        var count = 0
        // Each tuple holds a packed string, the length of its first segment and an unmask key.
        for ((packed, firstLength, key) <- Seq(("", 10, 87), ("", 16, 34))) {
            var length = firstLength
            var start = 0
            var more = true
            while (more) {
                texts(count) = unmask(packed.substring(start, start + length), key)
                count += 1
                start += length
                if (start < packed.length) {
                    // After the first segment, a one-character prefix gives the next segment's
                    // length as its char code. With firstLength 10, the prefix sits at 10 and the
                    // next segment starts at 11.
                    length = packed.charAt(start)
                    start += 1
                } else {
                    more = false
                }
            }
        }
        texts
    }

    private def unmask(segment : String, key : Int) : String = {
        val mask = Array(124, 96, 49, 111, 81, 109, 18)
        val chars = segment.toCharArray
        for (i <- chars.indices) {
            // The key is combined with a seven-entry mask chosen by position, so the mask pattern
            // repeats every seven characters.
            chars(i) = (chars(i) ^ (key ^ mask(i % 7))).toChar
        }
        new String(chars).intern()
    }
}

/**
 * A command line parser based on scopt.
 */
final class CommandLineParser extends scopt.OptionParser[LoadParams](LoaderMain.programName) {

    import CommandLineParser._

    head(LoaderMain.programName, LoaderMain.programVersion)

    help(helpTexts(13)) text(helpTexts( 9))

    opt[Unit]('v', helpTexts(14)) action { (s, c) =>
        c.copy(skipHeader = true)
    } text(helpTexts( 2))

    opt[String]('s', helpTexts(17)) action { (s, c) =>
         // Only the first character of the argument becomes the separator.
         c.copy(separator = s(0))
    } text(helpTexts(15))

    opt[Int]('p', helpTexts(3)) action { (i, c) =>
        c.copy(threads = i)
    } text(helpTexts( 8))

    opt[Int]('r', helpTexts(7)) action { (i, c) =>
        c.copy(batchSize = i)
    } text(helpTexts( 4))

    opt[String]('c', helpTexts(11)) required() action { (s, c) =>
        c.copy(tableName = s)
    } text(helpTexts(12))

    opt[String]('f', helpTexts(6)) required() action { (s, c) =>
        c.copy(filePattern = s)
    } text(helpTexts(16))

    opt[String]('d', helpTexts(1)) required() action { (s, c) =>
        c.copy(inputDir = s)
    } text(helpTexts( 5))

    opt[String]('t', helpTexts(10)) required() action { (s, c) =>
        c.copy(headerLine = s)
    } text(helpTexts( 0))
}
