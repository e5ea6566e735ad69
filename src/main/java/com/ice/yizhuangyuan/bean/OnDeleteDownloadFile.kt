/*
 * A marker class with no fields, so only its type carries meaning.
 */
package com.ice.yizhuangyuan.bean

class OnDeleteDownloadFile
