// Stands in for Crashlytics: a kit for Fabric.with that reports nothing.
package com.crashlytics.android

class Crashlytics
