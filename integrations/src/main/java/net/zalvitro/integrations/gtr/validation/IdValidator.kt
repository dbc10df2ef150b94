package net.zalvitro.integrations.gtr.validation

/**
 * Stateless validator for Spanish tax IDs (CIF, DNI, NIE); the regexes are compiled once here and
 * shared by every call.
 */
object IdValidator {
    // Expresion regular para validar el formato de un DNI
    private val dniPatternText: String = "(\\d{8})([TRWAGMYFPDXBNJZSQVHLCKEtrwagmyfpdxbnjzsqvhlcke])"
    // Expresion regular para validar el formato de un NIE
    private val niePatternText: String = "^[x-zX-Z](\\d{7})[a-zA-Z^IiOoUu]$"
    // Coleccion de letras de prefijo validas de un CIF (tambien nos sirve para listar los tipos de CIF existentes)
    private val cifLetters: String = "ABCDEFGHJNPQRSUVW"
    // Coleccion de letras para comprobar el numero de control del CIF
    private val cifControlChars: String = "JABCDEFGHI"
    // Expresion regular para validar un CIF
    private val cifPatternText: String = "([" + cifLetters + "])(\\d{7})([" + cifControlChars + "0-9])"
    // Separa la parte numerica del CIF en los dos primeros digitos y los cinco restantes
    private val digitPairAndFivePattern: String = "(\\d{2})(\\d{5})"
    // Regex precompilados de las expresiones regulares anteriores
    private val dniRegex = Regex(dniPatternText)
    /**
     * A lowercase x, y or z prefix passes this pattern, but replaceNiePrefixAndCheck then rejects
     * it, so only uppercase prefixes are ever valid.
     */
    private val nieRegex = Regex(niePatternText)
    /**
     * The prefix group takes uppercase letters only, so a lowercase CIF never matches.
     */
    private val cifRegex = Regex(cifPatternText)

    // Valida un Id en cualquier formato
    fun isValid(idToValidate: String): Boolean = isValidCif(idToValidate) || isValidDni(idToValidate) || isValidNie(idToValidate)


    // Comprueba si un CIF es valido
    fun isValidCif(idToValidate: String): Boolean {
        // Si la entrada no coincide con el regex del CIF no es valido
        val cifMatch = cifRegex.matchEntire(idToValidate) ?: return false
        // Lista con los grupos de caracteres de la coincidencia del CIF
        val matchGroup = cifMatch.groupValues

        // El grupo 0 es la coincidencia completa, los grupos capturados empiezan en el 1
        val cifPrefix = matchGroup[1]
        // Parte numerica del CIF
        val cifRegisterPart = matchGroup[2]
        // Numero de control
        val cifControlNumber = matchGroup[3]

        // La parte numerica siempre tiene 7 digitos, por lo que este patron siempre coincide
        val cifRegisterMatch = Regex(digitPairAndFivePattern).matchEntire(cifRegisterPart)

        // Lista con los grupos de caracteres de la parte numerica del CIF
        val cifRegisterMatchGroup = cifRegisterMatch!!.groupValues

        // Los dos primeros digitos, se comprueba si son "00"
        val regionalCode = cifRegisterMatchGroup[1]


        // Si el prefijo no es de los que llevan control de letra y los dos primeros digitos no son "00", el tipo de control depende del prefijo
        val controlType = if (cifPrefix.first() !in "PQRSWNO" &&
            regionalCode != "00") {
                // Los prefijos de "ABEH" llevan un digito de control, el resto puede llevar un numero o una letra
                if (cifPrefix.first() in "ABEH") { ControlType.DIGIT }
                else { ControlType.BOTH }
            }
            // De lo contrario el control es una letra
            else { ControlType.LETTER }

        // filterIndexed filtra los caracteres segun su indice dentro del string
        val evenSum =
                // Tomamos los digitos de la parte numerica que caen en indices pares
                cifRegisterPart.filterIndexed { i, _ -> i % 2 == 0 }
                // Cada digito se multiplica por 2 y se suman las cifras del resultado (por ejemplo 7 -> 14 -> 1 + 4), luego se suman todos
                .sumOf { (it.digitToInt() * 2).toString().sumOf { digit -> digit.digitToInt() } }

        // Suma de los digitos que caen en indices impares
        val oddSum = cifRegisterPart.filterIndexed { i, _ -> i % 2 != 0 }.sumOf { it.digitToInt() }

        // Calculo del numero de control
        var calculationControlDigit = 0
        // The sum is taken modulo 10 so that a sum ending in 0 gives 0 and not 10, which keeps the
        // index into cifControlChars within 0..9. Example: for 1234567, the even-index digits
        // 1,3,5,7 give 2+6+1+5=14 and the odd-index digits give 2+4+6=12. The total of 26 yields
        // digit 4, which maps to letter 'D'.
        if ((oddSum + evenSum) % 10 != 0) {
            // Lo que le falta a la suma de los digitos pares e impares para llegar a la siguiente decena
            calculationControlDigit = 10 - (oddSum + evenSum) % 10
        }

        // Digito de control a partir de los digitos pares e impares
        val digitControlNumber = calculationControlDigit.toString()
        // Letra de control de cifControlChars en el indice del digito de control
        val letterControlNumber = cifControlChars[calculationControlDigit].toString()


        // The expected digit and letter are computed for every prefix, and controlType only
        // decides which of them the last character may equal.
        return when (controlType) {
            // Intenta comprobar que el ultimo caracter (Correspondiente al digito de control) sea igual tanto si es un digito o una letra
            ControlType.BOTH -> {
                // The control character is compared as a string, so the case must match exactly. A
                // lowercase control letter is rejected here, while the DNI letter check ignores
                // case.
                cifControlNumber == digitControlNumber || cifControlNumber == letterControlNumber
            }
            // Intenta comprobar que el ultimo caracter (Correspondiente al digito de control) sea igual a una letra
            ControlType.LETTER -> cifControlNumber == letterControlNumber
            // Intenta comprobar que el ultimo caracter (Correspondiente al digito de control) sea igual a un digito
            ControlType.DIGIT -> cifControlNumber == digitControlNumber
        }

    }

    // Comprueba si un NIE es valido
    fun isValidNie(idToValidate: String): Boolean {
        // Si la entrada no coincide con el regex del NIE no es valido
        return if (nieRegex.matches(idToValidate)) {
             // The regex already fixes the length at 9, so after the prefix is swapped the DNI
             // check receives 8 digits plus a letter.
             replaceNiePrefixAndCheck(idToValidate)
        } else { false }
    }

    // Comprueba si un DNI es valido
    fun isValidDni(idToValidate: String): Boolean {
        // Si la entrada no coincide con el regex del DNI no es valido
        return if (dniRegex.matches(idToValidate)) {
            // En este punto el formato es correcto, falta comprobar que la letra corresponda al numero
            checkDniLetter(idToValidate)
        } else { false }
    }

    // Reemplazamos la letra de prefijo por su correspondiente digito para calcular la letra de control esperada y saber si es valido o no
    fun replaceNiePrefixAndCheck(idToValidate: String): Boolean {
        // This is public and does not check the format itself; a string shorter than two
        // characters or with a non-digit body throws instead of returning false.
        // Prefijo de la string que contiene el NIE
        val nieFirstCharacter = idToValidate[0]

        // Con el prefijo, le damos un digito a cada uno, X para 0, Y para 1 y Z para 2
        val nieFirstDigit = when (nieFirstCharacter) {
            'X' -> 0
            'Y' -> 1
            'Z' -> 2
            // Cualquier otro prefijo (tambien en minuscula) no es valido
            else -> return false
        }

        // Mostramos el digito en formato cadena
        val nieFirstCharacterToReplace = nieFirstDigit.toString()
        // Sustituimos el primer caracter por el digito numerico
        val dniInputReplaced = nieFirstCharacterToReplace + idToValidate.substring(1)

        // Example: X1234567L becomes 01234567L, and 1234567 % 23 = 19, which selects 'L'.
        return checkDniLetter(dniInputReplaced)
    }

    // Comprueba que la letra de un DNI sea igual que la que le corresponde a ese DNI
    fun checkDniLetter(idToValidate: String): Boolean {
        // Letras de control, indexadas por el resto de dividir el numero entre 23
        val letters = "TRWAGMYFPDXBNJZSQVHLCKE"
        // La entrada original evitando el ultimo caracter (El cual es la letra) y lo convertimos a un numero entero
        val dniInt = idToValidate.substring(0, idToValidate.length - 1).toInt()
        // El ultimo caracter del DNI entrado
        val letterInput = idToValidate.substring(idToValidate.length - 1, idToValidate.length)
        // La letra que coincidira con el DNI en base al numero que usaremos en el metodo para seleccionar el indice
        val letterExpected = letters.substring(dniInt % 23, dniInt % 23 + 1)

        // La comparacion ignora mayusculas y minusculas
        return letterInput.equals(letterExpected, ignoreCase = true)
    }

    /**
     * LETTER accepts only cifControlChars, DIGIT accepts only 0-9, and BOTH accepts either for the
     * same computed value.
     */
    enum class ControlType { LETTER, DIGIT, BOTH }
}
