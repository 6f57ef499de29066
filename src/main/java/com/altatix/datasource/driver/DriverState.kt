/*
 * Install states of a driver, which Jackson writes as each entry's lowercase id.
 */
package com.altatix.datasource.driver

import com.fasterxml.jackson.annotation.JsonValue

enum class DriverState(@get:JsonValue val id: String) {
    MISSING("missing"),
    INSTALLED("installed"),
    CARRIED("carried"),
    UNAVAILABLE("unavailable"),
}
