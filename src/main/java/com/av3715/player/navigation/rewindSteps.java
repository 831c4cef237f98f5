/*
 * Supplies growing rewind distances with spoken labels, indexed from 0. The first fifteen come
 * from a fixed ascending table running from ten seconds to two hours. Higher indexes continue in
 * half-hour increments beyond the last entry.
 */
package com.av3715.player.navigation;

import java.util.Vector;

public class rewindSteps {
    private Vector<rewindStep> steps;

    public rewindSteps(){
        steps = new Vector<>();
        steps.add(new rewindStep(10 *1000, "десять секунд"));
        steps.add(new rewindStep(20 *1000, "двадцать секунд"));
        steps.add(new rewindStep(30 *1000, "тридцать секунд"));
        steps.add(new rewindStep(60 *1000, "одна минута"));
        steps.add(new rewindStep(120 *1000, "две минуты"));
        steps.add(new rewindStep(300 *1000, "пять минут"));
        steps.add(new rewindStep(600 *1000, "десять минут"));
        steps.add(new rewindStep(900 *1000, "пятнадцать минут"));
        steps.add(new rewindStep(1200 *1000, "двадцать минут"));
        steps.add(new rewindStep(1800 *1000, "тридцать минут"));
        steps.add(new rewindStep(2400 *1000, "сорок минут"));
        steps.add(new rewindStep(3000 *1000, "пятьдесят минут"));
        // 36 * 100000 is 3,600,000 ms, one hour, on the same millisecond scale as the lines above.
        steps.add(new rewindStep(36 *100000, "один час"));
        steps.add(new rewindStep(54 *100000, "полтора часа"));
        steps.add(new rewindStep(72 *100000, "два часа"));
    }

    public rewindStep get(int i){
        if (i<steps.size())
            return steps.get(i);

        // past the table: keep adding half-hour steps after the last entry
        int lastPos = steps.get(steps.size() - 1).pos;
        // With 15 entries, i = 15 gives 7,200,000 + 1,800,000 = 9,000,000 ms and i = 16 gives
        // 10,800,000 ms.
        int aPos = lastPos + (i + 1 - steps.size()) * 1800*1000;
        int aHours = aPos/(60*60*1000);
        String hourFormat = "%1$d с половиной часа";
        // Odd step counts land on a half hour: i = 15 has aHours 2 and yields "2 с половиной
        // часа", while i = 16 yields "3 часа".
        int notEven = (i + 1 - steps.size()) & 1;
        if (notEven == 1) hourFormat = "%1$d с половиной часа";
        else hourFormat = "%1$d часа";

        String hoursFormat = "%1$d с половиной часов";
        if (notEven == 1) hoursFormat = "%1$d с половиной часов";
        else hoursFormat = "%1$d часов";
        if (aHours > 4) hourFormat = hoursFormat;

        // Later checks override earlier ones: whole hours ending in 1 get the singular form,
        // endings 2 to 4 and half hours ending in 0 or 1 get the "часа" form, and endings 5 to 9
        // or whole hours ending in 0 get "часов".
        if (aHours > 20) {
            if (aHours % 10 == 1) {
                hourFormat = "%1$d с половиной час";
                if (notEven ==1) hourFormat = "%1$d с половиной час";
                else hourFormat = "%1$d час";
            }
            if (aHours % 10 > 1 || notEven ==1){
                hourFormat = "%1$d с половиной часа";
                if (notEven ==1) hourFormat = "%1$d с половиной часа";
                else hourFormat = "%1$d часа";
            }

            if (aHours % 10 > 4){
                hourFormat = "%1$d с половиной часов";
                if (notEven ==1) hourFormat = "%1$d с половиной часов";
                else hourFormat = "%1$d часов";
            }
        }

        return new rewindStep(aPos, String.format(hourFormat, aHours));
    }
}
