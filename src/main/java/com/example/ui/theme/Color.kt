package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Core Branding Colors
val TechBlue = Color(0xFF0284C7) // Core Primary Brand Action button / Focus color
val SlateGrey = Color(0xFF64748B) // Premium Graphite Gray
/**
 * Shares its value with DeepSpaceBackground, but the two are separate constants, so changing one
 * leaves the other as it is.
 */
val CharcoalDark = Color(0xFF0F172A) // Deep professional text / dark background color
val SnowBackground = Color(0xFFF8FAFC) // Slightly pastel clean background
val IceSurface = Color(0xFFFFFFFF) // Elegant card surface white

// Dark Theme - Modern Polished Dark Mode variation of the brand
val LightTechBlue = Color(0xFF38BDF8) // Softer clean electric blue highlights
val DeepSpaceBackground = Color(0xFF0F172A) // Charcoal dark foundation
val DarkCardSurface = Color(0xFF1E293B) // Softer raised card background for dark mode
val MutedTextGrey = Color(0xFF94A3B8) // Softened gray text
