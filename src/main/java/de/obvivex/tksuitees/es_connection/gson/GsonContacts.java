/*
 * Target class for a contacts response: sync timestamp, size counters and an array of Contact
 * records, each carrying nested Address and Number arrays.
 */
package de.obvivex.tksuitees.es_connection.gson;

import java.util.Arrays;

public class GsonContacts extends AbstractEsGson {

    public int syncTs;
    public int size;
    public int gbCtSize;
    public Contact[] contacts;

    public class Contact {
        public String uid;
        public String firstname;
        public String lastname;
        public String birthday;
        public String company;
        public String department;
        public String nickname;
        public String note;
        public String photo;
        public String position;
        public String title;
        /**
         * Gson fills these arrays from nested JSON arrays, and they stay null when the key is
         * absent.
         */
        public Address[] addresses;
        public Number[] numbers;

        public int hashCode() {
            return toString().hashCode();
        }

        public String toString() {
            return "Contact{" +
                    uid + ", " + firstname + ", " + lastname + ", " + birthday + ", " + company +
                    ", " + department + ", " + nickname + ", " + note + ", " + photo + position + ", " + title + ", " +
                    Arrays.toString(addresses) + ", " + Arrays.toString(numbers) +
                    "}";
        }
    }

    public class Address {
        public String uid;
        public String city;
        public String country;
        public String description;
        public String province;
        public String street;
        public String zip;
        public int kind;

        /**
         * Each field prints in declaration order, and kind prints as a number.
         */
        public String toString() {
            return "Address{" +
                    uid + ", " + city + ", " + country + ", " + description + ", " + province +
                    ", " + street + ", " + zip + ", " + kind +
                    "}";
        }
    }

    public class Number {
        public String uid;
        public String number;
        public String description;
        public int kind;
        public int pbindex;
        public int type;

        /**
         * The ints kind, pbindex and type print as 0 when the JSON omits them.
         */
        public String toString() {
            return "Number{" +
                    uid + ", " + number + ", " + description + ", " + kind +
                    ", " + pbindex + ", " + type +
                    "}";
        }
    }

    /**
     * The summary leaves out status and prints size, gbCtSize, the contact count and syncTs, for
     * example "GsonContacts{2, 0, NULL, 0}" when the contacts array is missing.
     */
    public String toString() {
        return "GsonContacts{" +
                size + ", " + gbCtSize + ", " + (contacts != null ? contacts.length : "NULL") + ", " + syncTs +
                "}";
    }
}
