package com.example.utils

import android.util.Patterns
import java.util.regex.Pattern

object SecurityUtils {

    // Padrão de senha: pelo menos uma letra, um número e no mínimo 8 caracteres
    private val PASSWORD_PATTERN = Pattern.compile("^(?=.*[A-Za-z])(?=.*\\d).{8,}$")

    /**
     * 1. Sanitização de Entrada (Blindagem contra Injeção SQL e XSS)
     * Remove tags HTML, scripts e metacaracteres maliciosos de SQL, limpando entradas.
     */
    fun sanitizeInput(input: String): String {
        if (input.isBlank()) return ""
        
        var clean = input.trim()
        
        // Remove tags HTML/Script (XSS defense)
        clean = clean.replace(Regex("<[^>]*>", RegexOption.IGNORE_CASE), "")
        
        // Remove metacaracteres de injeção SQL básicos e padrões
        val sqlPatterns = listOf(
            "(--)",                             // Comentários SQL
            "(\\b(SELECT|INSERT|UPDATE|DELETE|DROP|UNION|ALTER|CREATE|TRUNCATE)\\b)", // Palavras reservadas
            "(')",                              // Aspas simples
            "(\")",                             // Aspas duplas
            "(;)",                              // Ponto e vírgula
            "(/\\*)",                           // Início de comentário de bloco
            "(\\*/)"                            // Fim de comentário de bloco
        )
        
        // Removal happens after trimming, so "Ana SELECT" becomes "Ana " with a trailing space.
        for (pattern in sqlPatterns) {
            clean = clean.replace(Regex(pattern, RegexOption.IGNORE_CASE), "")
        }
        
        return clean
    }

    /**
     * 2. Validação de Email Estrita
     */
    fun validateEmail(email: String): Boolean {
        // Anything over 80 characters is rejected before the pattern match.
        if (email.isBlank() || email.length > 80) return false
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * 3. Validação de Força da Senha
     * Assegura complexidade mínima da senha.
     */
    fun validatePasswordStrength(password: String): Pair<Boolean, String?> {
        return when {
            // Length checks run before the pattern, so the regex only reports a missing letter or
            // digit.
            password.length < 8 -> Pair(false, "A senha deve conter no mínimo 8 caracteres.")
            password.length > 50 -> Pair(false, "A senha é muito longa (máximo 50 caracteres).")
            !PASSWORD_PATTERN.matcher(password).matches() -> 
                Pair(false, "A senha deve conter letras e números para sua segurança.")
            else -> Pair(true, null)
        }
    }

    /**
     * 4. Validação de Nome Completo
     */
    fun validateFullName(name: String): Pair<Boolean, String?> {
        // Lengths are measured after sanitizing. "<i>Al</i>" becomes "Al" and fails the
        // 3-character minimum.
        val cleanName = sanitizeInput(name)
        return when {
            cleanName.length < 3 -> Pair(false, "O nome deve conter pelo menos 3 caracteres válidos.")
            cleanName.length > 60 -> Pair(false, "O nome inserido é muito longo (máximo de 60 caracteres).")
            else -> Pair(true, null)
        }
    }
}
