package cz.valbetia.app

/**
 * The account roles the API knows (apiRoleToUserRole). Only DRIVER and CUSTOMER have mobile screens.
 */
enum class UserRole {
    DRIVER,
    CUSTOMER,
    ADMIN,
    FLEET
}
