package cz.valbetia.app

// The created no-app ride, under the name the ApiClient variant uses.
typealias TaxiContinueResponseApi = NoAppRideCreateApi
