package ff.tidus.myane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The extension's initializer, which the AIR runtime creates by its class name.
 */
public class MyExtension implements FREExtension {

    @Override
    public void initialize() {
    }

    @Override
    public FREContext createContext(String contextType) {
        return new MyContext();
    }

    @Override
    public void dispose() {
    }
}
