/*
 * Enumerates command kinds handed to API callbacks; only REGISTER exists.
 */
package com.cydelia.dollarprice.apis_connections

enum class CommandTypes {

    REGISTER

}
