package com.velnelia.opalyer.antiaddictionkit.bean

/**
 * An account as the server answers it; also what the kit stores for the signed-in user.
 * Without a real-name check, age is 0 and birthday empty.
 */
class LoginResult {
    var uid: String? = null
    var userName: String? = null
    var password: String? = null
    var age: Int = 0
    var birthday: String? = null
}
