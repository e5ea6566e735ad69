/*
 * A data class holding one city name; equality and hashing compare that name.
 */
package com.ice.yizhuangyuan.bean

data class City(val name: String)
