/*
 * Holds one user's five text fields and converts them to and from a single comma-separated line;
 * the string constructor reads fields in the same order toString writes them, so a written line
 * parses back unless a field contains a comma or is null.
 */
package com.sydalor.datamatrixreader.items;

public class ItemUser {

    public String lastName = null;
    public String name = null;
    public String personalCode = null;
    public String cmeLogin = null;
    public String cmePassword = null;

    public ItemUser(String lastName,
                     String name,
                     String personalCode,
                     String cmeLogin,
                     String cmePassword)
    {
        this.lastName = lastName;
        this.name = name;
        this.personalCode = personalCode;
        this.cmeLogin = cmeLogin;
        this.cmePassword = cmePassword;
    }

    /**
     * A line with fewer than five parts, such as "a,b,c,d", throws ArrayIndexOutOfBoundsException
     * at data[4]; parts after the fifth are ignored.
     */
    public ItemUser(String strFromFile) {
        // Negative limit keeps trailing empty fields, e.g. an empty password
        String[] data = strFromFile.split(",", -1);

        lastName = data[0];
        name = data[1];
        personalCode = data[2];
        cmeLogin = data[3];
        cmePassword = data[4];
    }

    public String toString() {
        // A null field is written as the text "null".
        return lastName + "," + name + "," + personalCode + "," + cmeLogin + "," + cmePassword;
    }
}
