package ff.tidus.myane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * The extension's one context: ActionScript reaches every job through the function "MyFun".
 */
public class MyContext extends FREContext {

    @Override
    public Map<String, FREFunction> getFunctions() {
        Map<String, FREFunction> functions = new HashMap<>();
        functions.put("MyFun", new MyFun());
        return functions;
    }

    @Override
    public void dispose() {
    }
}
