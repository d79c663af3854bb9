package ro.lanbelio.prxtx4lib;

import anywheresoftware.b4a.BA;

/**
 * Описание звукового устройства
 */

@BA.ShortName("AudioDevice")
public class AudioDevice {

    //  входящий или исходящий звуковой сигнал?
    public boolean isSink; //  true = "Наушники, динамики" true = аудиовыход
    /**
     * Set independently of isSink; this class does not force exactly one of the two flags to be
     * true.
     */
    public boolean isSource; //  true = "Микрофон, линейный вход" true = аудиовход

    // поддерживаемые частоты
    public int[] devSampleRates;
    //  кодировка
    public int[] devEncodings;

    /**
     * ID звукового устройства.
     */
    public int devID;

    // имя звукового устройства
    public String devName;
    //  имя продукта устройства
    public String devProductName;
    // Адрес устройства.
    public  String devAddress;
}
