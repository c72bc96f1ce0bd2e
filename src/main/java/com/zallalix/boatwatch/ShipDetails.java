package com.zallalix.boatwatch;

import android.content.Context;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Holds the labelled text values built from one ShipAnnotation, plus the lookup from MMSI prefix
 * to a two-letter code.
 */
public class ShipDetails {

    /**
     * Keys are three-digit MMSI prefixes. "zz" and "ZZ" both mean no country, because callers
     * compare with equalsIgnoreCase. Such a code shows as "Boat Beacon" and fails isValidMmsi.
     */
    private static final HashMap mmsiCountryMap = new HashMap() {{
        // A prefix of 000 counts as no country.
        put(0, "zz");

        put(201, "AL"); // Albania
        put(202, "AD"); // Andorra
        put(203, "AT"); // Austria
        put(204, "PT"); // Portugal "Azores"
        put(205, "BE"); // Belgium
        put(206, "BY"); // Belarus
        put(207, "BG"); // Bulgaria
        put(208, "VA"); // Holy See
        put(209, "CY"); // Cyprus
        put(210, "CY"); // Cyprus
        put(211, "DE"); // Germany
        put(212, "CY"); // Cyprus
        put(213, "GE"); // Georgia
        put(214, "MD"); // Moldova
        put(215, "MT"); // Malta
        put(216, "ZZ");
        put(218, "DE"); // Germany
        put(219, "DK"); // Denmark
        put(220, "DK"); // Denmark
        put(224, "ES"); // Spain
        put(225, "ES"); // Spain
        put(226, "FR"); // France
        put(227, "FR"); // France
        put(228, "FR"); // France
        put(230, "FI"); // Finland
        put(231, "FO"); // Faroe islands
        put(232, "GB"); // United Kingdom
        put(233, "GB"); // United Kingdom
        put(234, "GB"); // United Kingdom
        put(235, "GB"); // United Kingdom
        put(236, "GI"); // UNited Kingdom Gibraltar
        put(237, "GR"); // Greece
        put(238, "HR"); // Croatia
        put(239, "GR"); // Greece
        put(240, "GR"); // Greece
        put(242, "MA"); // Morocco
        put(243, "HU"); // Hungary
        put(244, "NL"); // Netherlands
        put(245, "NL"); // Netherlands
        put(246, "NL"); // Netherlands
        put(247, "IT"); // Italy
        put(248, "MT"); // Malta
        put(249, "MT"); // Malta
        put(250, "IE"); // Ireland
        put(251, "IS"); // Iceland
        put(252, "LI"); // Liechtenstein
        put(253, "LU"); // Luxembourg
        put(254, "MC"); // Monaco
        put(255, "PT");
        put(256, "MT"); // Malta
        put(257, "NO"); // Norway
        put(258, "NO"); // Norway
        put(259, "NO"); // Norway
        put(261, "PO"); // Poland
        put(262, "YU"); // Montenegro
        put(263, "PT"); // Portugal
        put(264, "RO"); // Romania
        put(265, "SE"); // Sweden
        put(266, "SE"); // Sweden
        put(267, "SK"); // Slovak Republic
        put(268, "SM"); // San Marino
        put(269, "CH"); // Switzerland
        put(270, "CZ"); // Czech Republic
        put(271, "TR"); // Turkey
        put(272, "UA"); // Ukraine
        put(273, "RU"); // Russian Federation
        put(274, "MK"); // Macedonia
        put(275, "LV"); // Latvia
        put(276, "EE"); // Estonia
        put(277, "LT"); // Lithuania
        put(278, "SI"); // Slovenia
        put(279, "CS"); // Serbia

        put(301, "AI"); // Anguilla (UK)
        put(303, "US"); // Alaska
        put(304, "AG"); // Antigua and Barbuda
        put(305, "AG"); // Antigua and Barbuda
        put(306, "AN"); // Netherlands Antilles
        put(307, "AW"); // Aruba
        put(308, "BS"); // Bahamas
        put(309, "BS"); // Bahamas
        put(310, "BM"); // Bermuda (UK)
        put(311, "BS"); // Bahamas
        put(312, "BZ"); // Belize
        put(314, "BB"); // Barbados
        put(316, "CA"); // Canada
        put(319, "KY"); // Cayman Islands (UK)
        put(321, "CR"); // Costa Rica
        put(323, "CU"); // Cuba
        put(325, "DM"); // Dominica
        put(327, "DO"); // Dominican Republic
        put(329, "GP"); // Guadeloupe (France)
        put(330, "GD"); // Grenada
        put(331, "GL"); // Greenland (Denmark)
        put(332, "GT"); // Guatemala
        put(334, "HN"); // Honduras
        put(336, "HT"); // Haiti
        put(338, "US"); // United States
        put(339, "JM"); // Jamaica
        put(341, "KN"); // Saint Kitts an Nevis
        put(343, "LC"); // Saint Lucia
        put(345, "MX"); // Mexico
        put(347, "MQ"); // Martinique (France)
        put(348, "MS"); // Montserrat (UK)
        put(350, "NI"); // Nicaragua
        put(351, "PA"); // Panama
        put(352, "PA"); // Panama
        put(353, "PA"); // Panama
        put(354, "PA"); // Panama
        put(355, "PA"); // Panama
        put(356, "PA"); // Panama
        put(357, "PA"); // Panama
        put(358, "PR"); // Puerto Rico (US)
        put(359, "SV"); // El Salvador
        put(361, "PM"); // Saint Pierre an Miquelon (France)
        put(362, "TT"); // Trinidad and Tobago
        put(364, "TC"); // Turks and Caicos Islands (UK)
        put(366, "US"); // United States
        put(367, "US"); // United States
        put(368, "US"); // United States
        put(369, "US"); // United States
        put(370, "PA"); // Panama
        put(371, "PA"); // Panama
        put(372, "PA"); // Panama
        put(375, "VC"); // Saint Vincent an dthe Grenadines
        put(376, "VC"); // Saint Vincent an dthe Grenadines
        put(377, "VC"); // Saint Vincent an dthe Grenadines
        put(378, "VG"); // British Virgin Islands (UK)
        put(379, "UM"); // US Virgin Islands

        put(401, "AF"); // Afghanistan
        put(403, "SA"); // Saudi Arabia
        put(405, "BD"); // Bangladesh
        put(408, "BH"); // Bahrain
        put(410, "BT"); // Bhutan
        put(412, "CN"); // China
        put(413, "CN"); // China
        put(416, "TW"); // Taiwan
        put(417, "LK"); // Sri Lanka
        put(419, "IN"); // India
        put(422, "IR"); // Iran
        put(423, "AZ"); // Azerbaijan
        put(425, "IQ"); // Iraq
        put(428, "IL"); // Israel
        put(431, "JP"); // Japan
        put(432, "JP"); // Japan
        put(434, "TM"); // Turkmenistan
        put(436, "KZ"); // Kazakhstan
        put(437, "UZ"); // Uzbekistan
        put(438, "JO"); // Jordan
        put(440, "KR"); // Korea (Republic)
        put(441, "KR"); // Korea (Republic)
        put(443, "PS"); // Palestine
        put(445, "KP"); // Korea (D’Peolpe’s Republic of)
        put(447, "KW"); // Kuwait
        put(450, "LB"); // Lebanon
        put(451, "ZZ"); // Kyrgyz Republic
        put(453, "ZZ"); // Macao
        put(455, "MV"); // Maldives
        put(457, "MN"); // Mongolia
        put(459, "NP"); // Nepal
        put(461, "OM"); // Oman
        put(463, "PK"); // Pakistan
        put(466, "QA"); // Qatar
        put(468, "SY"); // Syrian Arab Republic
        put(470, "AE"); // United Arab Emirates
        put(473, "YE"); // Yemen (Republic of)
        put(475, "YE"); // Yemen (Republic of)
        put(477, "HK"); // Hong Kong
        put(478, "YU"); // Bosnia and Herzegovina

        put(501, "AQ"); // Antarctica (France)
        put(503, "AU"); // Australia
        put(506, "MM"); // Myanmar
        put(508, "BN"); // Brunei
        put(510, "FM"); // Micronesia (Federated State of)
        put(511, "PW"); // Palau (Republic of)
        put(512, "NZ"); // New Zealand
        put(514, "KH"); // Cambodia
        put(515, "KH"); // Cambodia
        put(516, "CX"); // Christmas Island
        put(518, "CK"); // Cook Islands
        put(520, "FJ"); // Fiji
        put(523, "CC"); // Cocos (Keeling) Islands
        put(525, "ID"); // Indonesia
        put(529, "KI"); // Kiribati
        put(531, "LA"); // Lao People’s Democratic Republic
        put(533, "MY"); // Malaysia
        put(536, "MP"); // Northern Mariana Islands
        put(538, "MH"); // Marshall Islands (Republic of the)
        put(540, "NC"); // New Caledonia (France)
        put(542, "NU"); // Niue
        put(544, "NR"); // Nauru (Republic of)
        put(546, "TF"); // French Southern and Antarctic Territories
        put(548, "PH"); // Philippines (Republic of the)
        put(553, "PG"); // Papua New Guinea
        put(555, "PN"); // Pitcairn Island (UK)
        put(557, "SB"); // Solomon Islands
        put(559, "AS"); // American Samoa (US)
        put(561, "WS"); // Samoa (Independent State of)
        put(563, "SG"); // Singapore (Republic of)
        put(564, "SG"); // Singapore (Republic of)
        put(565, "SG"); // Singapore (Republic of)
        put(567, "TH"); // Thailand
        put(570, "TO"); // Tonga (Kingdom of)
        put(572, "TV"); // Tuvalu
        put(574, "VN"); // Viet Nam (Socialian Repulic of)
        put(576, "VU"); // Vanuatu (Republic of)
        put(578, "WF"); // Wallis and Futuna Islands (France)

        put(601, "ZA"); // South Africa (Republic of)
        put(603, "AO"); // Angola (Republic of)
        put(605, "DZ"); // Algeria (People's Democractic Republic of)
        put(607, "XX"); // Saint Paul and Amsterdam Islands (France)
        put(608, "IO"); // Ascension Island (UK)
        put(609, "BI"); // Burundi (Republic of)
        put(610, "BJ"); // Benin (Republic of)
        put(611, "BW"); // Botswana (Republic of)
        put(612, "CF"); // Central African Republic
        put(613, "CM"); // Cameroon (Republic of)
        put(615, "CG"); // Congo (Republic of the)
        put(616, "KM"); // Comoros (Union of the)
        put(617, "CV"); // Cape Verde (Republic of)
        put(618, "AQ"); // Crozet Archipelago (France)
        put(619, "CI"); // Cote d'Ivoire (Republic)
        put(621, "DJ"); // Djibouti (Republic of)
        put(622, "EG"); // Egypt (Arab Republic of)
        put(624, "ET"); // Ethiopia (Federal Democratic Republic of)
        put(625, "ER"); // Eritrea
        put(626, "GA"); // Gabonese Republic
        put(627, "GH"); // Ghana
        put(629, "GM"); // Gambia (Republic of the)
        put(630, "GW"); // Guinea-Bissau (Republic of)
        put(631, "GQ"); // Equatorial Guinea (Republic of)
        put(632, "GN"); // Guinea (Republic of)
        put(633, "BF"); // Burkina Faso
        put(634, "KE"); // Kenya (Republic of)
        put(635, "AQ"); // Kerguelen Islands (France)
        put(636, "LR"); // Liberia (Republic of)
        put(637, "LR"); // Liberia (Republic of)
        put(642, "LY"); // Socialist People’s Libyan Arab Jamahiriya
        put(644, "LS"); // Lesotho (Kingdom of)
        put(645, "MU"); // Mauritius (Republic of)
        put(647, "MG"); // Madagascar (Republic of)
        put(649, "ML"); // Mali (Republic of)
        put(650, "MZ"); // Mozambique (Republic of)
        put(654, "MR"); // Mauritania (Islamic Republic of)
        put(655, "MW"); // Malawi
        put(656, "NE"); // Niger (Republic of the)
        put(657, "NG"); // Nigeria (Federal Republic of)
        put(659, "NA"); // Namibia (Republic of)
        put(660, "RE"); // Reunion (French Department of)
        put(661, "RW"); // Rwandese Republic
        put(662, "SD"); // Sudan (Republic of the)
        put(663, "SN"); // Senegal (Republic of)
        put(664, "SC"); // Seychelles (Republic of)
        put(665, "SH"); // Saint Helena
        put(666, "SO"); // Somalia (Democratic Republic of)
        put(667, "SL"); // Sierra Leone
        put(668, "ST"); // Sao Tome and Principe (Democratic Republic of)
        put(669, "SZ"); // Swaziland (Kingdom of)
        put(670, "TD"); // Chad (Republic of)
        put(671, "TG"); // Togolese Republic
        put(672, "TN"); // Tunisia
        put(674, "TZ"); // Tanzania (United Republic of)
        put(675, "UG"); // Uganda (Republic of)
        put(676, "CD"); // Democratic Republic of the Congo
        put(677, "TZ"); // Tanzania (United Republic of)
        put(678, "ZM"); // Zambia (Republic of)
        put(679, "ZW"); // Zimbabwe (Republic of)

        put(701, "AR"); // Argentine Republic
        put(710, "BR"); // Brazil (Federative Republic of)
        put(720, "BO"); // Bolivia (Plurinational State of)
        put(725, "CL"); // Chile
        put(730, "CO"); // Colombia (Republic of)
        put(735, "EC"); // Ecuador
        put(740, "FK"); // Falkland Islands (Malvinas)
        put(745, "GF"); // Guiana (French Department of)
        put(750, "GY"); // Guyane
        put(755, "PY"); // Paraguay (Republic of)
        put(760, "PE"); // Peru
        put(765, "SR"); // Suriname (Republic of)
        put(770, "UY"); // Uruguay (Eastern Republic of)
        put(775, "VE"); // Venezuela (Bolivarian Republic of)

        // These prefixes map to "ZS", which the Origin entry lowercases to "zs", the same code the
        // constructor forces for SART annotations.
        put(970, "ZS"); // SAR
        put(972, "ZS"); // SAR
        put(974, "ZS"); // SAR
    }};

    /**
     * Insertion order is kept, so entries come out in the order the constructor adds them. "Group"
     * and "Message" are present only when their conditions hold.
     */
    public LinkedHashMap details;

    ShipDetails(Context context, ShipAnnotation annotation) {
        details = new LinkedHashMap();
        boolean ignored = ShipAnnotation.isIgnored(context, annotation);
        // The null check comes first so a missing mmsi can't throw. The match ignores case, so
        // "mob" and "ANCHOR" also count.
        boolean isMobOrAnchor = !AppUtils.isNullOrEmpty (annotation.mmsi) &&
                         (annotation.mmsi.equalsIgnoreCase("MOB") || annotation.mmsi.equalsIgnoreCase("Anchor"));
        // Ignored targets and MOB/Anchor markers get a "CPA-Alarm" entry instead of "CPA", and
        // their ETA is computed from the fix time.
        boolean cpaAlarm = ignored | isMobOrAnchor;

        // A SART with no name is labelled "SART". Any other name goes in as it is, even null.
        if (annotation.isSart()&& AppUtils.isNullOrEmpty(annotation.shipName)) {
            this.details.put("Name", "SART");
        } else {
            this.details.put("Name", annotation.shipName);
        }

        if (!AppUtils.isNullOrEmpty(annotation.group)) {
            this.details.put("Group", annotation.group);
        }

        this.details.put("MMSI", annotation.mmsi);

        this.details.put("Type", annotation.typeText());
        this.details.put("Status", annotation.statusText());
        if (annotation.isSart()) {
            this.details.put("Message", annotation.region);
        }
        String loc = annotation.formatLongitude();
        String rnt = annotation.formatRateOfTurn();
        if (cpaAlarm) {
            // Dividing timestamp by 60 gives minutes, e.g. 450 gives "7.5min". No Locale is
            // passed, so the decimal separator follows the default locale, unlike Distance and
            // Speed.
            this.details.put("CPA-Alarm",
                    String.format("%s, %.1fmin, %s",rnt, (float)(annotation.timestamp/60.0f),loc));
        } else {
            // 18520 m = 10 NM
            if (annotation.rateOfTurnAverage < 18520.0 && annotation.timestamp >= 0) {
                // Reported only when rateOfTurnAverage is under the limit and timestamp isn't
                // negative. Anything else reads "N/A".
                this.details.put("CPA",
                        String.format("%s, %.1fmin, %s", rnt, annotation.timestamp / 60.0f, loc));
            } else {
                this.details.put("CPA", "N/A");
            }
        }

        // range is in metres, and dividing by 1852 gives nautical miles. A range of 3704 with
        // heading 45 gives "2.0NM at 45°T".
        String distance = String.format(Locale.US, "%.1fNM at %.0f°T", (float)(annotation.range/1852.0),annotation.heading);
        if (isMobOrAnchor) {
           // MOB and Anchor markers show whole metres instead, e.g. a range of 120.4 gives "120m
           // at 45°T".
           distance = String.format(Locale.US, "%.0fm at %.0f°T", (float)(annotation.range),annotation.heading);
        }
        this.details.put("Distance", distance);
        this.details.put("Loc", annotation.formatPosition(true));

        if (annotation.isSpeedInvalid()) {
            this.details.put("Speed", "Unavailable");
        } else {
            // speed is in metres per second, and dividing by 0.514444 gives knots, e.g. 5.14444
            // gives "10.0KT".
            this.details.put("Speed", String.format(Locale.US, "%.1fKT", ((float)annotation.speed / 0.514444)));
        }

        // Any value of 360 or more is treated as no course.
        if (annotation.courseOverGround >= 360) {
            this.details.put("Course", "Unavailable");
        } else {
            this.details.put("Course", String.format(Locale.US, "%.1f° T", ((float) annotation.courseOverGround)));
        }

        // Only values from 0 up to just under 360 are shown.
        if (annotation.trueHeading >= 360 || annotation.trueHeading < 0) {
            this.details.put("Heading", "Unavailable");
        } else {
            this.details.put("Heading",String.format(Locale.US,"%.1f° T",((float)annotation.trueHeading)));
        }

        this.details.put("Dest", annotation.destination);

        if (cpaAlarm) {
            // The ETA here is built from the fix time plus timestamp in seconds, not from the
            // reported eta.
            this.details.put("ETA", AppUtils.formatTime(annotation.location.getTime() + annotation.timestamp * 1000).toString());
        } else if (annotation.eta == null) {
            this.details.put("ETA", "Unknown");
        } else {
            this.details.put("ETA", AppUtils.formatDate(annotation.eta).toString());
        }
        String countryCode = lookupCountryCode(annotation.mmsi);
        // "zz" in any case shows as "Boat Beacon". Other codes go through Locale display names,
        // which fall back to the code itself when Java has no name for it.
        String country = countryCode.equalsIgnoreCase("zz") ? "Boat Beacon" : new Locale("en", countryCode).getDisplayCountry();
        if (annotation.isSart()) {
            country = "SART";
            countryCode = "zs";
        }
        // Produces entries such as "gb:United Kingdom". The code is lowercased whatever case the
        // map holds.
        this.details.put("Origin", countryCode.toLowerCase() + ":" + country);
        this.details.put("Length", String.format("%dm", annotation.length));
        this.details.put("Width", String.format("%dm", annotation.width));
        // draught is in tenths of a metre, so 57 gives "5.7m".
        this.details.put("Depth", String.format("%.1fm", (float)(annotation.draught / 10.0)));
        this.details.put("BBSI", AppUtils.isNullOrEmpty(annotation.bbsiId)? "Not registered" : "BB" + annotation.bbsiId);
        String persons = "Unknown";
        // A count of zero or less reads "Unknown".
        if (annotation.personsOnBoard > 0) {
            persons = String.format("%d", annotation.personsOnBoard);
        }
        this.details.put("Persons on Board", persons);
    }

    /**
     * Returns true only for 9 or more characters whose prefix maps to a real code. Prefixes 000,
     * 216, 451, 453 and unmapped ones fail. Non-digit prefixes throw just as in lookupCountryCode.
     */
    public static boolean isValidMmsi(String mmsi) {
        if (AppUtils.isNullOrEmpty(mmsi)) {
            return false;
        }

        if (mmsi.length() < 9) {
            return false;
        }

        String countryCode = lookupCountryCode(mmsi);

        if (countryCode.equalsIgnoreCase("zz")) {
            return false;
        }

        return true;
    }

    /**
     * Returns the code for the first three digits left after prefix stripping, or "zz" for null,
     * short or unmapped input. If a value of 9 or more characters is left with non-digits in those
     * three places, Integer.valueOf throws NumberFormatException to the caller.
     */
    static  String lookupCountryCode(String mmsi) {
        if (AppUtils.isNullOrEmpty(mmsi) || mmsi.length() < 9) {
            return "zz";
        }

        // The prefixes are stripped in this order so that "00" goes before the single "0". For
        // example, "002320001" becomes "2320001", which gives 232 and "GB" rather than 23. Each
        // pattern is anchored, so only a leading match is removed.
        Integer countryCode = Integer.valueOf(mmsi.replaceFirst("^111", "").replaceFirst("^00", "").replaceFirst("^99", "").replaceFirst("^91", "").replaceFirst("^0", "").substring(0, 3));

        // The map keys were boxed to Integer when they were put, so the lookup key must also be an
        // Integer. A Long or String holding the same digits never matches.
        String result = (String) mmsiCountryMap.get(countryCode);
        if (result == null) {
            result = "zz";
        }

        return result;
    }
}
