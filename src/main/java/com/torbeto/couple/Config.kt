package com.torbeto.couple

/**
 * Base URL of the backend API.
 */
class Config {
    /**
     * Companion object, so callers read Config.apiUrl without creating an instance.
     */
    companion object {
        var apiUrl: String = "https://api.service.example"
    }
}
