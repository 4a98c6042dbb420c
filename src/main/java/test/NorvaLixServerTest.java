/*
 * Holds an empty entry point that returns at once.
 */
package test;

public class NorvaLixServerTest {

    public static void main(String[] args) {
    }


}
