/*
 * Message-only exception that dealException logs at warning rather than error level.
 */
package kd.bos.olap.autoProxys

class ComparisonException(message: String) : Exception(message)
