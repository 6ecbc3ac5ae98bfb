package com.sydalor.datamatrixreader.api;

// Параметр POST-запроса: имя поля и его значение
public class Param {

    public String name;
    public String value;

    public Param(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
