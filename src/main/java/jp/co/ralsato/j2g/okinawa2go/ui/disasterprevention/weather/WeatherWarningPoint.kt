/*
 * Maps an area number from 1 to 47 to a fixed set of Municipality and ShortMunicipality records
 * built from hard-coded string arguments. A caller creates a WeatherWarningPoint, calls getPoints
 * with an area number, and gets back a Points holder. That holder wraps the instance's own two
 * lists rather than copies of them. getPoints only ever appends, so the two lists are state shared
 * by every call on one instance and by every Points that instance has returned. Each area branch
 * fills one or both lists, and a number outside 1 to 47 adds nothing.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention.weather

import jp.co.ralsato.j2g.okinawa2go.model.data.Municipality
import jp.co.ralsato.j2g.okinawa2go.model.data.ShortMunicipality

/**
 * Keeps the two result lists as instance state that getPoints appends to and never clears.
 * Creating a new instance for each lookup gives a result that holds only that one area's entries.
 */
class WeatherWarningPoint {
    /**
     * Collects the four-argument Municipality entries. Many area branches add none, so this list
     * can stay empty after a call. For example, area 2 leaves it at size 0 on a new instance.
     */
    var municipalityList = ArrayList<Municipality>()
    /**
     * Collects the three-argument ShortMunicipality entries. Every branch from 1 to 47 adds at
     * least two entries here. Areas 14, 29 and 31 add exactly two, so after any in-range call on a
     * new instance this list is never empty.
     */
    var shortMunicipalityList = ArrayList<ShortMunicipality>()

    /**
     * Result holder with mutable properties. It stores the list references it is given, so its
     * contents change if getPoints is called again on the same WeatherWarningPoint, or if a caller
     * reassigns or mutates the lists.
     */
    class Points constructor(var municipalitys: List<Municipality>, var shortMunicipality: List<ShortMunicipality>)

    /**
     * Picks the branch for areaNo, appends that branch's entries in the order written, then wraps
     * both instance lists. No branch reads the lists, so the result depends only on which area
     * numbers were passed so far and in what order. Calling getPoints(1) and then getPoints(2) on
     * one instance returns one Municipality and nine ShortMunicipality entries: the five from area
     * 1 followed by the four from area 2.
     */
    fun getPoints(areaNo: Int): Points {
        // There is no else branch. An areaNo of 0, a negative number or anything above 47 matches
        // nothing, so nothing is appended and the lists are returned as they were (both empty on a
        // new instance).
        when (areaNo) {
            // Within every branch, all entries share the same first two arguments, here "1" and
            // "1". Only the remaining arguments vary from entry to entry.
            1-> {
                municipalityList.add(Municipality("1","1","1","1"))
                // ShortMunicipality entries are appended in the order written, which is not always
                // sorted by the third argument. Area 2, for example, adds "8" before "3", and
                // callers receive exactly this order.
                shortMunicipalityList.add(ShortMunicipality("1","1","32"))
                shortMunicipalityList.add(ShortMunicipality("1","1","59"))
                shortMunicipalityList.add(ShortMunicipality("1","1","72"))
                shortMunicipalityList.add(ShortMunicipality("1","1","85"))
                shortMunicipalityList.add(ShortMunicipality("1","1","99"))
            }
            // Area 2 adds only ShortMunicipality entries. With no Municipality line here,
            // municipalityList gains nothing for this area, and the same holds for every branch
            // below that lacks a Municipality line.
            2-> {
                shortMunicipalityList.add(ShortMunicipality("2","1","1"))
                shortMunicipalityList.add(ShortMunicipality("2","1","2"))
                shortMunicipalityList.add(ShortMunicipality("2","1","8"))
                shortMunicipalityList.add(ShortMunicipality("2","1","3"))
            }
            // Areas 2 through 7 all use "2" as the first argument, with the second argument
            // counting 1 to 6 across those branches.
            3-> {
                shortMunicipalityList.add(ShortMunicipality("2","2","1"))
                shortMunicipalityList.add(ShortMunicipality("2","2","11"))
                shortMunicipalityList.add(ShortMunicipality("2","2","6"))
                shortMunicipalityList.add(ShortMunicipality("2","2","10"))
                shortMunicipalityList.add(ShortMunicipality("2","2","8"))
            }
            // Area 4 adds both kinds: one Municipality whose third and fourth arguments are both
            // "1", then four ShortMunicipality entries. On a new instance that gives list sizes 1
            // and 4.
            4-> {
                municipalityList.add(Municipality("2","3","1","1"))
                shortMunicipalityList.add(ShortMunicipality("2","3","2"))
                shortMunicipalityList.add(ShortMunicipality("2","3","4"))
                shortMunicipalityList.add(ShortMunicipality("2","3","11"))
                shortMunicipalityList.add(ShortMunicipality("2","3","5"))
            }
            5-> {
                shortMunicipalityList.add(ShortMunicipality("2","4","1"))
                shortMunicipalityList.add(ShortMunicipality("2","4","5"))
                shortMunicipalityList.add(ShortMunicipality("2","4","4"))
                shortMunicipalityList.add(ShortMunicipality("2","4","6"))
            }
            6-> {
                shortMunicipalityList.add(ShortMunicipality("2","5","1"))
                shortMunicipalityList.add(ShortMunicipality("2","5","5"))
                shortMunicipalityList.add(ShortMunicipality("2","5","3"))
                shortMunicipalityList.add(ShortMunicipality("2","5","2"))
            }
            7-> {
                shortMunicipalityList.add(ShortMunicipality("2","6","1"))
                shortMunicipalityList.add(ShortMunicipality("2","6","8"))
                shortMunicipalityList.add(ShortMunicipality("2","6","3"))
                shortMunicipalityList.add(ShortMunicipality("2","6","4"))
                shortMunicipalityList.add(ShortMunicipality("2","6","2"))
                // Here the Municipality entry is written after the ShortMunicipality ones. Because
                // the two kinds go into separate lists, this position has no effect on the order
                // of either list.
                municipalityList.add(Municipality("2","6","17","3"))
            }
            // Areas 8 through 14 use "3" as the first argument, with the second argument counting
            // 1 to 7 across those branches.
            8-> {
                municipalityList.add(Municipality("3","1","35","1"))
                shortMunicipalityList.add(ShortMunicipality("3","1","1"))
                shortMunicipalityList.add(ShortMunicipality("3","1","2"))
                shortMunicipalityList.add(ShortMunicipality("3","1","16"))
                shortMunicipalityList.add(ShortMunicipality("3","1","18"))
            }
            9-> {
                shortMunicipalityList.add(ShortMunicipality("3","2","1"))
                shortMunicipalityList.add(ShortMunicipality("3","2","11"))
                shortMunicipalityList.add(ShortMunicipality("3","2","6"))
                shortMunicipalityList.add(ShortMunicipality("3","2","2"))
            }
            10-> {
                municipalityList.add(Municipality("3","3","16","4"))
                shortMunicipalityList.add(ShortMunicipality("3","3","1"))
                shortMunicipalityList.add(ShortMunicipality("3","3","2"))
                shortMunicipalityList.add(ShortMunicipality("3","3","7"))
            }
            11-> {
                municipalityList.add(Municipality("3","4","1","5"))
                shortMunicipalityList.add(ShortMunicipality("3","4","2"))
                shortMunicipalityList.add(ShortMunicipality("3","4","3"))
                shortMunicipalityList.add(ShortMunicipality("3","4","8"))
                shortMunicipalityList.add(ShortMunicipality("3","4","6"))
            }
            12-> {
                municipalityList.add(Municipality("3","5","1","1"))
                shortMunicipalityList.add(ShortMunicipality("3","5","2"))
                shortMunicipalityList.add(ShortMunicipality("3","5","16"))
                shortMunicipalityList.add(ShortMunicipality("3","5","5"))
                shortMunicipalityList.add(ShortMunicipality("3","5","10"))
                shortMunicipalityList.add(ShortMunicipality("3","5","6"))
                shortMunicipalityList.add(ShortMunicipality("3","5","4"))
            }
            // Area 13 adds six ShortMunicipality entries and no Municipality entry. On a new
            // instance the Points therefore holds an empty first list.
            13-> {
                shortMunicipalityList.add(ShortMunicipality("3","6","1"))
                shortMunicipalityList.add(ShortMunicipality("3","6","4"))
                shortMunicipalityList.add(ShortMunicipality("3","6","24"))
                shortMunicipalityList.add(ShortMunicipality("3","6","28"))
                shortMunicipalityList.add(ShortMunicipality("3","6","55"))
                shortMunicipalityList.add(ShortMunicipality("3","6","59"))
            }
            // Area 14 is one of the branches that adds three Municipality entries. On a new
            // instance it returns three Municipality entries (third arguments 1, 2 and 24) and two
            // ShortMunicipality entries (third arguments 4 and 13).
            14-> {
                municipalityList.add(Municipality("3","7","1","1"))
                municipalityList.add(Municipality("3","7","2","1"))
                municipalityList.add(Municipality("3","7","24","1"))
                shortMunicipalityList.add(ShortMunicipality("3","7","4"))
                shortMunicipalityList.add(ShortMunicipality("3","7","13"))
            }
            // Area 15 starts the "4" group, but that group continues at areas 19 and 20, after the
            // "5" branches 16 to 18. Area number order therefore does not follow first-argument
            // order.
            15-> {
                municipalityList.add(Municipality("4","1","1","3"))
                municipalityList.add(Municipality("4","1","26","1"))
                shortMunicipalityList.add(ShortMunicipality("4","1","10"))
                shortMunicipalityList.add(ShortMunicipality("4","1","17"))
                shortMunicipalityList.add(ShortMunicipality("4","1","19"))
                shortMunicipalityList.add(ShortMunicipality("4","1","12"))
            }
            // Areas 16 to 18 form the "5" group. Only area 16 contributes a Municipality entry;
            // areas 17 and 18 add to the short list alone.
            16-> {
                municipalityList.add(Municipality("5","1","11","3"))
                shortMunicipalityList.add(ShortMunicipality("5","1","1"))
                shortMunicipalityList.add(ShortMunicipality("5","1","6"))
                shortMunicipalityList.add(ShortMunicipality("5","1","2"))
            }
            17-> {
                shortMunicipalityList.add(ShortMunicipality("5","2","1"))
                shortMunicipalityList.add(ShortMunicipality("5","2","4"))
                shortMunicipalityList.add(ShortMunicipality("5","2","3"))
            }
            18-> {
                shortMunicipalityList.add(ShortMunicipality("5","3","1"))
                shortMunicipalityList.add(ShortMunicipality("5","3","2"))
                shortMunicipalityList.add(ShortMunicipality("5","3","3"))
                shortMunicipalityList.add(ShortMunicipality("5","3","4"))
                shortMunicipalityList.add(ShortMunicipality("5","3","6"))
                shortMunicipalityList.add(ShortMunicipality("5","3","7"))
            }
            // Area 19 resumes the "4" group with second argument "2", which follows on from area
            // 15's "1" and comes before area 20's "3".
            19-> {
                municipalityList.add(Municipality("4","2","17","6"))
                municipalityList.add(Municipality("4","2","15","2"))
                shortMunicipalityList.add(ShortMunicipality("4","2","1"))
                shortMunicipalityList.add(ShortMunicipality("4","2","5"))
                shortMunicipalityList.add(ShortMunicipality("4","2","8"))
            }
            20-> {
                municipalityList.add(Municipality("4","3","21","1"))
                municipalityList.add(Municipality("4","3","28","3"))
                shortMunicipalityList.add(ShortMunicipality("4","3","1"))
                shortMunicipalityList.add(ShortMunicipality("4","3","2"))
                shortMunicipalityList.add(ShortMunicipality("4","3","5"))
                shortMunicipalityList.add(ShortMunicipality("4","3","6"))
            }
            // Areas 21 to 24 use "6" as the first argument, with the second argument counting 1 to
            // 4.
            21-> {
                shortMunicipalityList.add(ShortMunicipality("6","1","1"))
                shortMunicipalityList.add(ShortMunicipality("6","1","2"))
                shortMunicipalityList.add(ShortMunicipality("6","1","3"))
                shortMunicipalityList.add(ShortMunicipality("6","1","6"))
                shortMunicipalityList.add(ShortMunicipality("6","1","20"))
            }
            // Two of the three Municipality entries here share the first three arguments ("6",
            // "2", "1") and differ only in the fourth. Both are kept, because ArrayList.add does
            // not reject equal or similar elements.
            22-> {
                municipalityList.add(Municipality("6","2","1","3"))
                municipalityList.add(Municipality("6","2","1","1"))
                municipalityList.add(Municipality("6","2","2","1"))
                shortMunicipalityList.add(ShortMunicipality("6","2","16"))
                shortMunicipalityList.add(ShortMunicipality("6","2","19"))
                shortMunicipalityList.add(ShortMunicipality("6","2","9"))
                shortMunicipalityList.add(ShortMunicipality("6","2","12"))
            }
            23-> {
                municipalityList.add(Municipality("6","3","1","6"))
                shortMunicipalityList.add(ShortMunicipality("6","3","2"))
                shortMunicipalityList.add(ShortMunicipality("6","3","3"))
                shortMunicipalityList.add(ShortMunicipality("6","3","12"))
                shortMunicipalityList.add(ShortMunicipality("6","3","19"))
            }
            24-> {
                shortMunicipalityList.add(ShortMunicipality("6","4","1"))
                shortMunicipalityList.add(ShortMunicipality("6","4","5"))
                shortMunicipalityList.add(ShortMunicipality("6","4","11"))
                shortMunicipalityList.add(ShortMunicipality("6","4","13"))
            }
            // Areas 25 to 30 use "7" as the first argument, with the second argument counting 1 to
            // 6. Area 25 is the only branch in that group without a Municipality entry.
            25-> {
                shortMunicipalityList.add(ShortMunicipality("7","1","1"))
                shortMunicipalityList.add(ShortMunicipality("7","1","8"))
                shortMunicipalityList.add(ShortMunicipality("7","1","13"))
                shortMunicipalityList.add(ShortMunicipality("7","1","11"))
            }
            26-> {
                municipalityList.add(Municipality("7","2","1","1"))
                shortMunicipalityList.add(ShortMunicipality("7","2","3"))
                shortMunicipalityList.add(ShortMunicipality("7","2","2"))
                shortMunicipalityList.add(ShortMunicipality("7","2","8"))
                shortMunicipalityList.add(ShortMunicipality("7","2","13"))
            }
            27-> {
                municipalityList.add(Municipality("7","3","1","24"))
                municipalityList.add(Municipality("7","3","2","1"))
                shortMunicipalityList.add(ShortMunicipality("7","3","6"))
                shortMunicipalityList.add(ShortMunicipality("7","3","3"))
                shortMunicipalityList.add(ShortMunicipality("7","3","29"))
                shortMunicipalityList.add(ShortMunicipality("7","3","11"))
            }
            28-> {
                municipalityList.add(Municipality("7","4","1","8"))
                shortMunicipalityList.add(ShortMunicipality("7","4","14"))
                shortMunicipalityList.add(ShortMunicipality("7","4","23"))
                shortMunicipalityList.add(ShortMunicipality("7","4","26"))
            }
            // Area 29 follows the same pattern as area 22: its two Municipality entries share "19"
            // as the third argument and differ only in the fourth ("7" and "1").
            29-> {
                municipalityList.add(Municipality("7","5","19","7"))
                municipalityList.add(Municipality("7","5","19","1"))
                shortMunicipalityList.add(ShortMunicipality("7","5","1"))
                shortMunicipalityList.add(ShortMunicipality("7","5","7"))
            }
            30-> {
                municipalityList.add(Municipality("7","6","14","1"))
                municipalityList.add(Municipality("7","6","15","1"))
                shortMunicipalityList.add(ShortMunicipality("7","6","1"))
                shortMunicipalityList.add(ShortMunicipality("7","6","3"))
                shortMunicipalityList.add(ShortMunicipality("7","6","5"))
            }
            // Areas 31 to 35 use "8" as the first argument. Area 31 returns one Municipality and
            // two ShortMunicipality entries on a new instance.
            31-> {
                municipalityList.add(Municipality("8","1","9","1"))
                shortMunicipalityList.add(ShortMunicipality("8","1","1"))
                shortMunicipalityList.add(ShortMunicipality("8","1","2"))
            }
            32-> {
                municipalityList.add(Municipality("8","2","15","4"))
                shortMunicipalityList.add(ShortMunicipality("8","2","1"))
                shortMunicipalityList.add(ShortMunicipality("8","2","3"))
                shortMunicipalityList.add(ShortMunicipality("8","2","4"))
            }
            33-> {
                municipalityList.add(Municipality("8","3","1","2"))
                shortMunicipalityList.add(ShortMunicipality("8","3","2"))
                shortMunicipalityList.add(ShortMunicipality("8","3","3"))
                shortMunicipalityList.add(ShortMunicipality("8","3","9"))
                shortMunicipalityList.add(ShortMunicipality("8","3","10"))
            }
            34-> {
                municipalityList.add(Municipality("8","4","1","1"))
                municipalityList.add(Municipality("8","4","16","2"))
                shortMunicipalityList.add(ShortMunicipality("8","4","2"))
                shortMunicipalityList.add(ShortMunicipality("8","4","5"))
                shortMunicipalityList.add(ShortMunicipality("8","4","6"))
                shortMunicipalityList.add(ShortMunicipality("8","4","9"))
            }
            // Area 35 ends the "8" group and adds no Municipality entry.
            35-> {
                shortMunicipalityList.add(ShortMunicipality("8","5","1"))
                shortMunicipalityList.add(ShortMunicipality("8","5","2"))
                shortMunicipalityList.add(ShortMunicipality("8","5","4"))
                shortMunicipalityList.add(ShortMunicipality("8","5","7"))
            }
            // Areas 36 to 39 use "9" as the first argument. Areas 36 and 39 add only
            // ShortMunicipality entries.
            36-> {
                shortMunicipalityList.add(ShortMunicipality("9","1","2"))
                shortMunicipalityList.add(ShortMunicipality("9","1","6"))
                shortMunicipalityList.add(ShortMunicipality("9","1","8"))
            }
            37-> {
                municipalityList.add(Municipality("9","2","9","2"))
                shortMunicipalityList.add(ShortMunicipality("9","2","1"))
                shortMunicipalityList.add(ShortMunicipality("9","2","5"))
                shortMunicipalityList.add(ShortMunicipality("9","2","6"))
            }
            38-> {
                municipalityList.add(Municipality("9","3","13","1"))
                shortMunicipalityList.add(ShortMunicipality("9","3","1"))
                shortMunicipalityList.add(ShortMunicipality("9","3","3"))
                shortMunicipalityList.add(ShortMunicipality("9","3","9"))
            }
            39-> {
                shortMunicipalityList.add(ShortMunicipality("9","4","1"))
                shortMunicipalityList.add(ShortMunicipality("9","4","2"))
                shortMunicipalityList.add(ShortMunicipality("9","4","6"))
                shortMunicipalityList.add(ShortMunicipality("9","4","8"))
            }
            // Areas 40 to 46 form the "10" group, with the second argument counting 1 to 7. Area
            // 40 adds two Municipality entries and three ShortMunicipality entries.
            40-> {
                municipalityList.add(Municipality("10","1","1","2"))
                municipalityList.add(Municipality("10","1","2","4"))
                shortMunicipalityList.add(ShortMunicipality("10","1","3"))
                shortMunicipalityList.add(ShortMunicipality("10","1","4"))
                shortMunicipalityList.add(ShortMunicipality("10","1","20"))
            }
            41-> {
                shortMunicipalityList.add(ShortMunicipality("10","2","1"))
                shortMunicipalityList.add(ShortMunicipality("10","2","2"))
                shortMunicipalityList.add(ShortMunicipality("10","2","5"))
                shortMunicipalityList.add(ShortMunicipality("10","2","7"))
            }
            // Area 42 adds six ShortMunicipality entries, the joint largest short-list
            // contribution, alongside areas 12, 13 and 18.
            42-> {
                shortMunicipalityList.add(ShortMunicipality("10","3","1"))
                shortMunicipalityList.add(ShortMunicipality("10","3","2"))
                shortMunicipalityList.add(ShortMunicipality("10","3","3"))
                shortMunicipalityList.add(ShortMunicipality("10","3","6"))
                shortMunicipalityList.add(ShortMunicipality("10","3","8"))
                shortMunicipalityList.add(ShortMunicipality("10","3","10"))
            }
            43-> {
                municipalityList.add(Municipality("10","4","1","1"))
                shortMunicipalityList.add(ShortMunicipality("10","4","2"))
                shortMunicipalityList.add(ShortMunicipality("10","4","5"))
                shortMunicipalityList.add(ShortMunicipality("10","4","12"))
                shortMunicipalityList.add(ShortMunicipality("10","4","13"))
            }
            44-> {
                shortMunicipalityList.add(ShortMunicipality("10","5","1"))
                shortMunicipalityList.add(ShortMunicipality("10","5","4"))
                shortMunicipalityList.add(ShortMunicipality("10","5","5"))
                shortMunicipalityList.add(ShortMunicipality("10","5","11"))
            }
            45-> {
                shortMunicipalityList.add(ShortMunicipality("10","6","1"))
                shortMunicipalityList.add(ShortMunicipality("10","6","4"))
                shortMunicipalityList.add(ShortMunicipality("10","6","6"))
                shortMunicipalityList.add(ShortMunicipality("10","6","9"))
            }
            46-> {
                shortMunicipalityList.add(ShortMunicipality("10","7","1"))
                shortMunicipalityList.add(ShortMunicipality("10","7","2"))
                shortMunicipalityList.add(ShortMunicipality("10","7","3"))
                shortMunicipalityList.add(ShortMunicipality("10","7","9"))
                shortMunicipalityList.add(ShortMunicipality("10","7","12"))
            }
            // Area 47 is the last branch and the only one with first argument "11". It adds one
            // Municipality entry and four ShortMunicipality entries.
            47-> {
                municipalityList.add(Municipality("11","1","16","1"))
                shortMunicipalityList.add(ShortMunicipality("11","1","1"))
                shortMunicipalityList.add(ShortMunicipality("11","1","3"))
                shortMunicipalityList.add(ShortMunicipality("11","1","5"))
                shortMunicipalityList.add(ShortMunicipality("11","1","10"))
            }
        }
        // Passes the instance lists themselves, because Kotlin does not copy an ArrayList when it
        // is passed where a List is expected. A second getPoints call on this instance therefore
        // also changes what an earlier returned Points contains.
        return Points(municipalityList, shortMunicipalityList)
    }
}
