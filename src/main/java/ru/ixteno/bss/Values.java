/*
 * Static holders shared in the package: a path string and an int.
 */
package ru.ixteno.bss;

public class Values {
static String basepath = "";
static int Dist;
}
