/*
 * Holds six string constants, a helper that XORs each character of a string with an int key, and a
 * list of non-consumable product ids.
 */
package com.ixmedex.doodlejumpandroid;

public class GoogleConstants
{
    public static final String Part1 = "LHHCHk@OCfjpijhF8v1C@PDG@@NB@P9@LHHCBfJB@PD@pC7Xw1KmS8RXtCIS@Qssr";
    public static final String Part2 = "ARqQS[iXzTxNudnV1RuH1kGwVI-AliRHpgwJ:LI-RwSXz1HcRVAr[5I;r`a[0M6Nfkq";
    public static final String Part3 = "QvSrm1W75NkPOuVA,{2(tg6`dKkLi{V6w@tu7ibR170pqULNgH:rsgrIhfOVIZoMtkp";
    public static final String Part4 = "OuJpR\\Q\\wo}3\\L^4EKeReoQ6keo\\0i|7PTUpIviLT\\Ep<M`h+wr5Kcl}SBG|wjSFAftv";
    public static final String Part5 = "6hnHD1P6d5Rm=60cU2MjCH}hbPdI17c|`FgNBHm\\.tSbaH.Hti`5gO.LAJChpAgMIjhO3";
    public static final String Part6 = "OKOJKjMRc|V_wCnm\\QAuOQWh2DlwH4j4mJwDsSV6)NVTe~1|PWOBGWGD";

    // xors every character of the string with the key
    static String SXR(String toDecrypt, int key)
    {
        char[] chars = toDecrypt.toCharArray();
        int i;
        for(i=0; i<chars.length; i++)
        {
            chars[i] ^= key;
        }
        return String.valueOf(chars);
    }

    /**
     * Declared final, but its element can still be reassigned.
     */
    static final String[] NonConsumableSkus = new String[]
            {
                    "unlock_full_game"
            };

}
