/*
 * The server part of a location lookup. No field of it is read yet.
 */
package com.lorrovia.core.models

class Server
