// Stand-in for the PortSIP SDK's PortSipEnumDefine: only the constants this app uses.
package com.portsip;

public class PortSipEnumDefine {

    public enum AudioDevice {
        EARPIECE
    }
}
