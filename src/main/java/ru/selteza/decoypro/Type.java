/*
 * Plain data holder pairing a numeric id with a name.
 */
package ru.selteza.decoypro;

public class Type {

    public int id;
    public String name;
}
