import java.lang.reflect.Field;

import org.microemu.EmulatorContext;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Sets up the MicroEmulator device once, so tests can create Images and Graphics. Headless builds
 * the plain desktop emulator context but keeps it private, hence the reflection.
 */
final class Phone {
    static void init() throws Exception {
        if (DeviceFactory.getDevice() != null) {
            return;
        }
        Field context = Headless.class.getDeclaredField("context");
        context.setAccessible(true);
        J2SEDevice device = new J2SEDevice();
        DeviceFactory.setDevice(device);
        device.init((EmulatorContext) context.get(new Headless()));
    }
}
