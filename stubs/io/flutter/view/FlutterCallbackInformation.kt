/*
 * Stand-in for the Flutter engine's FlutterCallbackInformation, which no registry serves: where a
 * Dart callback lives, its library path and its function name.
 */
package io.flutter.view

class FlutterCallbackInformation(@JvmField val callbackLibraryPath: String?, @JvmField val callbackName: String?)
