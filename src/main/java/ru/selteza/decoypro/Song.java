package ru.selteza.decoypro;

/**
 * Holds one call in public fields: its name, the name of its type and its asset file name.
 */
public class Song {

    public String name;
    public String typeName;
    public String fileName;


    public Song( String name, String typeName, String fileName ) {
        this.name = name;
        this.typeName = typeName;
        this.fileName = fileName;
    }
}
