package com.altatix.datasource.redis

import com.fasterxml.jackson.annotation.JsonValue

/** Whether a command only observes state or changes it. */
enum class RedisCommandKind(@get:JsonValue val id: String) {
  /**
   * Jackson writes each constant as its id, so JSON carries "read" or "write", not the constant
   * names.
   */
  READ("read"),
  WRITE("write"),
}
