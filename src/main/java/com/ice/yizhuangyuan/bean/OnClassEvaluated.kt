/*
 * ClassListFragment subscribes to this class, which has no fields, and refetches its list when an
 * instance arrives.
 */
package com.ice.yizhuangyuan.bean

class OnClassEvaluated
