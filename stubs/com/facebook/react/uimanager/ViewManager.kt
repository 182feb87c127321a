/*
 * Stand-in for React Native's host (see ReactPackage): the type of a package's view managers.
 */
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
