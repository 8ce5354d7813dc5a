/*
 * Checks that getErrMsg returns the registered message for each listed code and null for codes
 * that have none.
 */
package anetwork.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkErrorConstantTest {

    @Test
    public void registeredCodesHaveTheirMessagesAndOthersNone() {
        // codes and messages are parallel arrays: entry i of one belongs to entry i of the other,
        // so entries must be added or removed in pairs.
        int[] codes = {200, -1, -4, -5, -6, -7, -8, -9, -10, -11, NetworkErrorConstant.API_REMOTE_CALL_FAILED};
        String[] messages = {"调用成功", "网络错误", "请求读取内容失败", "请求被取消", "URL错误", "尝试多次失败,降级",
                "SPDY请求失败,降级", "SPDY请求失败", "SPDY 请求超时", "SPDY SESSION请求失败", "远程方法调用错误"};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(messages[i], NetworkErrorConstant.getErrMsg(codes[i]));
        }
        // -2 lies among the registered negative codes yet has no message, and 404 is an HTTP code
        // that is not registered.
        assertNull(NetworkErrorConstant.getErrMsg(-2));
        assertNull(NetworkErrorConstant.getErrMsg(404));
    }
}
