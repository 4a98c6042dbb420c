/*
 * Prints -1, because 0b11111111 (255) cast to byte wraps to -1.
 */
package test;

public class Test01 {

    public static void main(String[] args) {

        byte a = (byte) 0b11111111;

        System.out.println(a);

    }


}
