/*
 * The set of screens the app can show.
 */
package com.melneza.velvet

enum class Screen { LOGIN, CAMERA, CHAT, DRAFT, VIEWER, ACCOUNT }
