/*
 * Declares an empty public class with no fields or methods.
 */
package com.pribevan.scanner;

public class JSONParser {


}
