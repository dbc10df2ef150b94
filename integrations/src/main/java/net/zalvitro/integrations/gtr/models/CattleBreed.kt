package net.zalvitro.integrations.gtr.models

import kotlinx.serialization.Serializable
import net.zalvitro.integrations.gtr.errors.GtrException
import net.zalvitro.integrations.gtr.serializers.RaceSerializer

/**
 * Serialization goes through RaceSerializer, so the wire form comes from that serializer, not from
 * the constant names. The four-digit code is the stable key used for lookups here. Renaming a
 * constant does not change how it is looked up by code.
 */
@Serializable(with = RaceSerializer::class)
enum class CattleBreed(override val code: String, val spanishName: String, val catalanName: String) : CodedEnum {
    // 0000 - Conjunto Mestizo
    CONJUNTO_MESTIZO("0000", "Conjunto Mestizo", "Creuat"),
    // 0099 - Desconocida
    DESCONOCIDA("0099", "Desconocida", "Desconeguda"),
    // 0201 - ABONDANCE
    ABONDANCE("0201", "ABONDANCE", "Abondance"),
    // 0202 - ARMORICAINE
    ARMORICAINE("0202", "ARMORICAINE", "Armoricaine"),
    // 0203 - AUROCHS RECONSTITUE
    AUROCHS_RECONSTITUE("0203", "AUROCHS RECONSTITUE", "Aurochs Reconstitue"),
    // 0204 - BAZADAISE
    BAZADAISE("0204", "BAZADAISE", "Bazadaise"),
    // 0205 - BEARNAISE
    BEARNAISE("0205", "BEARNAISE", "Bearnaise"),
    // 0206 - BLUE DU NORD
    BLUE_DU_NORD("0206", "BLUE DU NORD", "Blue du Nord"),
    // 0207 - BORDELAISE
    BORDELAISE("0207", "BORDELAISE", "Bordelaise"),
    // 0208 - BRETTONNE PIE NOIRE
    BRETTONNE_PIE_NOIRE("0208", "BRETTONNE PIE NOIRE", "Brettonne Pie Noire"),
    // 0209 - CASTA (AURE Y ST. GIRONS)
    CASTA_AURE_Y_ST_GIRONS("0209", "CASTA (AURE Y ST. GIRONS)", "Casta (Aure i St.Girons)"),
    // 0210 - COOPELSO
    COOPELSO("0210", "COOPELSO", "Coopelso"),
    // 0211 - CORSE
    CORSE("0211", "CORSE", "Corse"),
    // 0212 - CREOLE
    CREOLE("0212", "CREOLE", "Creole"),
    // 0213 - FERRANDAISE
    FERRANDAISE("0213", "FERRANDAISE", "Ferrandaise"),
    // 0214 - FROMENT DU LEON
    FROMENT_DU_LEON("0214", "FROMENT DU LEON", "Froment de Leon"),
    // 0215 - GELBVIEH
    GELBVIEH("0215", "GELBVIEH", "Gelbvieh"),
    // 0216 - HERENS
    HERENS("0216", "HERENS", "Herens"),
    // 0217 - INRA
    INRA("0217", "INRA", "Inra"),
    // 0218 - LOURDAISE
    LOURDAISE("0218", "LOURDAISE", "Lourdaise"),
    // 0219 - MARAICHINE
    MARAICHINE("0219", "MARAICHINE", "Maraichine"),
    // 0220 - MARCHIGIANA
    MARCHIGIANA("0220", "MARCHIGIANA", "Marchigiana"),
    // 0221 - MIRANDAISE
    MIRANDAISE("0221", "MIRANDAISE", "Mirandaise"),
    // 0222 - N. DAMA
    N_DAMA("0222", "N. DAMA", "N.Dama"),
    // 0223 - NANTAISE
    NANTAISE("0223", "NANTAISE", "Nantaise"),
    // 0224 - PIE ROUGE DES PLAINES
    PIE_ROUGE_DES_PLAINES("0224", "PIE ROUGE DES PLAINES", "Pie rouge des plaines"),
    // 0225 - CAMARGUE
    CAMARGUE("0225", "CAMARGUE", "Camargue"),
    // 0226 - ROUGE FLAMANDE
    ROUGE_FLAMANDE("0226", "ROUGE FLAMANDE", "Rouge Flamande"),
    // 0227 - SAOSNOISE
    SAOSNOISE("0227", "SAOSNOISE", "Saosnoise"),
    // 0228 - TARENTAISE
    TARENTAISE("0228", "TARENTAISE", "Tarentaise"),
    // 0229 - VILLARD DE LANS
    VILLARD_DE_LANS("0229", "VILLARD DE LANS", "Villard de Lans"),
    // 0230 - VOSGIENNE
    VOSGIENNE("0230", "VOSGIENNE", "Vosgienne"),
    // 0231 - WAGYU
    WAGYU("0231", "WAGYU", "Wagyu"),
    // 0232 - WATUSI
    WATUSI("0232", "WATUSI", "Watusi"),
    // 0233 - Kobe
    KOBE("0233", "Kobe", "Kobe"),
    // 0801 - ANGLER
    ANGLER("0801", "ANGLER", "Angler"),
    // 0802 - AUBRAC
    AUBRAC("0802", "AUBRAC", "Aubrac"),
    // 0803 - DEXTER
    DEXTER("0803", "DEXTER", "Dexter"),
    // 0804 - GALLOWAY
    GALLOWAY("0804", "GALLOWAY", "Galloway"),
    // 0805 - HIGHLAND
    HIGHLAND("0805", "HIGHLAND", "Highland"),
    // 0806 - IRISH MAOL / DROIMEANN
    IRISH_MAOL_DROIMEANN("0806", "IRISH MAOL / DROIMEANN", "Irish Maol / Droimeann"),
    // 0807 - KERRY
    KERRY("0807", "KERRY", "Kerry"),
    // 0808 - MAINE ANJOU-ROUGE DES PRÉS
    MAINE_ANJOU_ROUGE_DES_PRES("0808", "MAINE ANJOU-ROUGE DES PRÉS", "Maine Anjou-Rouge des Prés"),
    // 0809 - MURRAY GREY
    MURRAY_GREY("0809", "MURRAY GREY", "Murray Grey"),
    // 0810 - PARTENAISE
    PARTENAISE("0810", "PARTENAISE", "Partenaise"),
    // 0811 - ROMAGNOLA
    ROMAGNOLA("0811", "ROMAGNOLA", "Romagnola"),
    // 0812 - ROTBUNTE
    ROTBUNTE("0812", "ROTBUNTE", "Rotbunte"),
    // 0813 - SALERS
    SALERS("0813", "SALERS", "Salers"),
    // 0814 - SOUTH DEVON
    SOUTH_DEVON("0814", "SOUTH DEVON", "South Devon"),
    // 1101 - ALBERA
    ALBERA("1101", "ALBERA", "Albera"),
    // 1102 - ALISTANA-SANABRESA
    ALISTANA_SANABRESA("1102", "ALISTANA-SANABRESA", "Alistana sanabresa"),
    // 1103 - ASTURIANA DE LA MONTAÑA
    ASTURIANA_DE_LA_MONTANA("1103", "ASTURIANA DE LA MONTAÑA", "Asturiana de la muntanya"),
    // 1104 - BETIZU
    BETIZU("1104", "BETIZU", "Betizu"),
    // 1105 - BRUNA DE LOS PIRINEOS
    BRUNA_DE_LOS_PIRINEOS("1105", "BRUNA DE LOS PIRINEOS", "Bruna dels Pirineus"),
    // 1107 - MALLORQUINA
    MALLORQUINA("1107", "MALLORQUINA", "Mallorquina"),
    // 1108 - MONCHINA
    MONCHINA("1108", "MONCHINA", "Monchina"),
    // 1109 - MARISMEÑA
    MARISMENA("1109", "MARISMEÑA", "Marismeña"),
    // 1110 - SERRANA NEGRA
    SERRANA_NEGRA("1110", "SERRANA NEGRA", "Serrana negra"),
    // 1111 - FRISONA
    FRISONA("1111", "FRISONA", "Frisona"),
    // 1112 - PARDA
    PARDA("1112", "PARDA", "Parda"),
    // 1113 - CHAROLESA
    CHAROLESA("1113", "CHAROLESA", "Xarolesa"),
    // 1114 - HEREFORD
    HEREFORD("1114", "HEREFORD", "Hereford"),
    // 1115 - JERSEY
    JERSEY("1115", "JERSEY", "Jersey"),
    // 1116 - ANGUS
    ANGUS("1116", "ANGUS", "Angus"),
    // 1117 - LIMUSINA
    LIMUSINA("1117", "LIMUSINA", "Limusina"),
    // 1118 - ROJA DANESA
    ROJA_DANESA("1118", "ROJA DANESA", "Vermella danesa"),
    // 1119 - ST. GERTRUDIS
    ST_GERTRUDIS("1119", "ST. GERTRUDIS", "Santa Gertrudis"),
    // 1120 - RETINTA
    RETINTA("1120", "RETINTA", "Retinta"),
    // 1121 - AVILEÑA-NEGRA IBERICA
    AVILENA_NEGRA_IBERICA("1121", "AVILEÑA-NEGRA IBERICA", "Avilesa negra ibèrica"),
    // 1122 - RUBIA GALLEGA
    RUBIA_GALLEGA("1122", "RUBIA GALLEGA", "Rossa gallega"),
    // 1123 - MORUCHA
    MORUCHA("1123", "MORUCHA", "Morutxa"),
    // 1124 - BLANCA CACEREÑA
    BLANCA_CACERENA("1124", "BLANCA CACEREÑA", "Blanca de Càceres"),
    // 1125 - ASTURIANA DE LOS VALLES
    ASTURIANA_DE_LOS_VALLES("1125", "ASTURIANA DE LOS VALLES", "Asturiana de les valls"),
    // 1126 - MRY
    MRY("1126", "MRY", "MRY"),
    // 1127 - NORMANDA
    NORMANDA("1127", "NORMANDA", "Normanda"),
    // 1128 - TUDANCA
    TUDANCA("1128", "TUDANCA", "Tudanca"),
    // 1129 - PIRENAICA
    PIRENAICA("1129", "PIRENAICA", "Pirenaica"),
    // 1130 - FLECKVIEH
    FLECKVIEH("1130", "FLECKVIEH", "Fleckvieh"),
    // 1131 - CARDENA ANDALUZA
    CARDENA_ANDALUZA("1131", "CARDENA ANDALUZA", "Cardena andalusa"),
    // 1132 - BERRENDA NEGRA
    BERRENDA_NEGRA("1132", "BERRENDA NEGRA", "Berrenda negra"),
    // 1134 - CANARIA
    CANARIA("1134", "CANARIA", "Canària"),
    // 1135 - PALMERA
    PALMERA("1135", "PALMERA", "Palmera"),
    // 1136 - MENORQUINA
    MENORQUINA("1136", "MENORQUINA", "Menorquina"),
    // 1137 - BERRENDA COLORADA
    BERRENDA_COLORADA("1137", "BERRENDA COLORADA", "Berrenda colorada"),
    // 1138 - NEGRA ANDALUZA
    NEGRA_ANDALUZA("1138", "NEGRA ANDALUZA", "Negra andalusa"),
    // 1139 - PAJUNA
    PAJUNA("1139", "PAJUNA", "Pajuna"),
    // 1140 - LIDIA
    LIDIA("1140", "LIDIA", "Lídia"),
    // 1141 - BLANCA BELGA
    BLANCA_BELGA("1141", "BLANCA BELGA", "Blanca belga"),
    // 1142 - RUBIA DE AQUITANIA
    RUBIA_DE_AQUITANIA("1142", "RUBIA DE AQUITANIA", "Rossa d'Aquitània"),
    // 1143 - PIAMONTESA
    PIAMONTESA("1143", "PIAMONTESA", "Piamontesa"),
    // 1144 - CACHENA
    CACHENA("1144", "CACHENA", "Cachena"),
    // 1145 - CALDELANA
    CALDELANA("1145", "CALDELANA", "Caldelana"),
    // 1146 - FRIEIRESA
    FRIEIRESA("1146", "FRIEIRESA", "Frieiresa"),
    // 1147 - LIMIANA
    LIMIANA("1147", "LIMIANA", "Limiana"),
    // 1148 - VIANESA
    VIANESA("1148", "VIANESA", "Vianesa"),
    // 1149 - SAYAGUESA
    SAYAGUESA("1149", "SAYAGUESA", "Sayaguesa"),
    // 1150 - TERREÑA
    TERRENA("1150", "TERREÑA", "Terreña"),
    // 1151 - AYRSHIRE
    AYRSHIRE("1151", "AYRSHIRE", "Ayrshire"),
    // 1152 - BUFALO
    BUFALO("1152", "BUFALO", "Búfal"),
    // 1153 - CHIANINA
    CHIANINA("1153", "CHIANINA", "Chianina"),
    // 1154 - GUERNSEY
    GUERNSEY("1154", "GUERNSEY", "Guernsey"),
    // 1155 - MONTBELIARD
    MONTBELIARD("1155", "MONTBELIARD", "Montbelliard"),
    // 1156 - GASCONNE
    GASCONNE("1156", "GASCONNE", "Gasconne"),
    // 1179 - GASCONA PIRINEO
    GASCONA_PIRINEO("1179", "GASCONA PIRINEO", "Gascona del Pirineu"),
    // 1157 - MURCIANA-LEVANTINA
    MURCIANA_LEVANTINA("1157", "MURCIANA-LEVANTINA", "Murciana llevantina"),
    // 1158 - PARDA DE MONTAÑA
    PARDA_DE_MONTANA("1158", "PARDA DE MONTAÑA", "Parda de muntanya"),
    // 1159 - MERTOLENGA
    MERTOLENGA("1159", "MERTOLENGA", "Mertolenga"),
    // 1160 - BALTATA ROMANESCA
    BALTATA_ROMANESCA("1160", "BALTATA ROMANESCA", "Baltata romanesca"),
    // 1161 - ROJA LETONA
    ROJA_LETONA("1161", "ROJA LETONA", "Roja letona"),
    // 1162 - PASIEGA
    PASIEGA("1162", "PASIEGA", "Pasiega"),
    // 1163 - SERRANA DE TERUEL
    SERRANA_DE_TERUEL("1163", "SERRANA DE TERUEL", "Serrana de Teruel"),
    // 1164 - ALENTEJANA
    ALENTEJANA("1164", "ALENTEJANA", "Alentejana"),
    // 1165 - SWEDISH RED AND WHITE
    SWEDISH_RED_AND_WHITE("1165", "SWEDISH RED AND WHITE", "Swedish red and white"),
    // 1166 - AROUQUESA
    AROUQUESA("1166", "AROUQUESA", "Arouquesa"),
    // 1167 - Norueguesa
    NORUEGUESA("1167", "Norueguesa", "Norueguesa"),
    // 1168 - Pallaresa
    PALLARESA("1168", "Pallaresa", "Pallaresa"),
    // 1169 - PRETA
    PRETA("1169", "PRETA", "Preta"),
    // 1170 - Valdostana
    VALDOSTANA("1170", "Valdostana", "Valdostana"),
    // 1171 - Ramo Grande
    RAMO_GRANDE("1171", "Ramo Grande", "Ramo Grande"),
    // 9901 - BISONTE
    BISONTE("9901", "BISONTE", "Bisó"),
    // 9902 - BRAHMAN
    BRAHMAN("9902", "BRAHMAN", "Brahman"),
    // 9903 - CEBU
    CEBU("9903", "CEBU", "Zebú"),
    // 9906 - SHORTHORN
    SHORTHORN("9906", "SHORTHORN", "Shorthorn"),
    // 9907 - SIMMENTAL
    SIMMENTAL("9907", "SIMMENTAL", "Simmental"),
    // 9908 - PINZGAUER
    PINZGAUER("9908", "PINZGAUER", "Pinzgauer"),
    // 9999 - Otras
    OTRAS("9999", "Otras", "Altres");

    /**
     * Lookups are keyed by the string code, never by ordinal. The entries can stay out of numeric
     * order (1179 sits between 1156 and 1157) without affecting findBreed or getCategory.
     */
    companion object {
        /**
         * Built on first access, with Kotlin's default synchronized lazy, then reused. associateBy
         * keeps the last entry for a repeated key. A duplicated code would silently hide the
         * earlier constant instead of failing, so every code must stay unique.
         */
        val breedsByCode: Map<String, CattleBreed> by lazy {
            CattleBreed.entries.associateBy { it.code }
        }

        /**
         * Maps a breed code to the raw string handed to Aptitud.fromCode. It is keyed by code string,
         * not by enum constant, so keys here and codes in the enum are not checked against each
         * other. Codes with no key (0000, 0099, 1179, 9999) make getCategory return null. A key
         * with no matching constant, such as 1172, is never reached through getCategory, because
         * that method only looks up codes of existing entries. When adding a breed, add its code
         * here too, or its category will be null.
         */
        val categoryByCode: Map<String, String> = mapOf(
            "0201" to "02",
            "0202" to "01",
            "0203" to "02",
            "0204" to "02",
            "0205" to "02",
            "0206" to "02",
            "0207" to "02",
            "0208" to "01",
            "0209" to "03",
            "0210" to "02",
            "0211" to "02",
            "0212" to "02",
            "0213" to "02",
            "0214" to "02",
            "0215" to "02",
            "0216" to "02",
            "0217" to "02",
            "0218" to "02",
            "0219" to "02",
            "0220" to "02",
            "0221" to "02",
            "0222" to "02",
            "0223" to "02",
            "0224" to "03",
            "0225" to "02",
            "0226" to "02",
            "0227" to "02",
            "0228" to "02",
            "0229" to "02",
            "0230" to "02",
            "0231" to "02",
            "0801" to "01",
            "0802" to "02",
            "0803" to "02",
            "0804" to "02",
            "0805" to "02",
            "0806" to "02",
            "0807" to "01",
            "0808" to "02",
            "0809" to "02",
            "0810" to "02",
            "0811" to "02",
            "0812" to "03",
            "0813" to "02",
            "0814" to "02",
            "1101" to "02",
            "1102" to "02",
            "1103" to "02",
            "1104" to "02",
            "1105" to "02",
            "1107" to "02",
            "1108" to "02",
            "1109" to "02",
            "1110" to "02",
            "1111" to "01",
            "1112" to "03",
            "1113" to "02",
            "1114" to "02",
            "1115" to "01",
            "1116" to "02",
            "1117" to "02",
            "1118" to "01",
            "1119" to "02",
            "1120" to "02",
            "1121" to "02",
            "1122" to "02",
            "1123" to "02",
            "1124" to "02",
            "1125" to "02",
            "1126" to "02",
            "1127" to "02",
            "1128" to "02",
            "1129" to "02",
            "1130" to "03",
            "1131" to "02",
            "1132" to "02",
            "1134" to "02",
            "1135" to "02",
            "1136" to "02",
            "1137" to "02",
            "1138" to "02",
            "1139" to "02",
            "1140" to "02",
            "1141" to "02",
            "1142" to "02",
            "1143" to "02",
            "1144" to "02",
            "1145" to "02",
            "1146" to "02",
            "1147" to "02",
            "1148" to "02",
            "1149" to "02",
            "1150" to "02",
            "1151" to "01",
            "1152" to "01",
            "1153" to "02",
            "1154" to "01",
            "1155" to "02",
            "1156" to "02",
            "1157" to "02",
            "1158" to "02",
            "1159" to "02",
            "1162" to "01",
            "9901" to "02",
            "9902" to "02",
            "9903" to "02",
            "9906" to "02",
            "9907" to "03",
            "9908" to "02",
            "1163" to "02",
            "0232" to "03",
            "0233" to "02",
            "1160" to "03",
            "1161" to "03",
            "1164" to "02",
            "1165" to "01",
            "1166" to "03",
            "1167" to "01",
            "1168" to "02",
            "1169" to "02",
            "1170" to "03",
            "1171" to "03",
            "1172" to "03"
        )

        /**
         * Exact, case-sensitive match on the full code string. "201" or " 0201" returns null; only
         * "0201" finds ABONDANCE. Null means the code is unknown, never that it is empty-valued.
         */
        fun findBreed(code: String): CattleBreed? {
            return breedsByCode[code]
        }

        /**
         * Use when an unknown code must stop processing. It throws GtrException with the offending
         * code in the message instead of returning null. For example, requireBreed("0201") gives
         * ABONDANCE, and requireBreed("1172") throws.
         */
        fun requireBreed(code: String): CattleBreed {
            return findBreed(code) ?: throw GtrException("Race not found: $code")
        }
    }

    /**
     * Aptitude of this breed, or null when its code has no entry in [categoryByCode].
     */
    fun getCategory(): Aptitud? {
        // A missing map entry returns null before parsing, so Aptitud.fromCode only ever receives a
        // code that is present in categoryByCode. For example, CONJUNTO_MESTIZO ("0000") yields
        // null here, while FRISONA ("1111") passes "01" on to parse.
        val aptitud = categoryByCode[code] ?: return null
        return Aptitud.fromCode(aptitud)
    }
}
