package com.mibevel.rearviewmirror;

import android.content.Intent;
import com.mibevel.rearviewmirror.ui.main.activity.MainActivity;
import com.orhanobut.hawk.Hawk;
import org.junit.Test;

public class ScratchMainTest extends AppTest {
    @Test
    public void main() throws Exception {
        Hawk.put("IS_LOGIN", true);
        Hawk.put("USER_PHONE", "13800000001");
        MainActivity m = start(MainActivity.class, new Intent());
        for (int i = 0; i < 5; i++) { Intent n = nextStarted(); System.out.println("STARTED " + n); }
        m.findViewById(R.id.rbtn_main_personal).performClick();
        for (int i = 0; i < 3; i++) { Intent n = nextStarted(); System.out.println("STARTED " + n); }
    }
}
