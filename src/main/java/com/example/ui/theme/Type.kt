package com.example.ui.theme

import androidx.compose.material3.Typography

// Plain Material3 type scale
val Typography = Typography()
