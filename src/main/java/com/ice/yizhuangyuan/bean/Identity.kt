/*
 * A mutable holder for a nullable name, compared by reference only.
 */
package com.ice.yizhuangyuan.bean

class Identity(var name: String?)
