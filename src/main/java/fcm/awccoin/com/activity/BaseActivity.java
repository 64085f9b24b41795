/*
 * Base screen that the app's activities extend. Its startPage and startPageForResult overloads
 * build explicit intents with the same launch flags and put a string, an int or a string array
 * under fixed extra keys. The getParam methods read those extras back from the intent that started
 * the current screen. An object can also be handed over through one static slot that every
 * instance shares. showLoading does nothing here and is overridden by screens that have a loading
 * overlay.
 */
package fcm.awccoin.com.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
    public static final String EX_PARAM_STR = "EX_PARAM_STR";
    public static final String EX_PARAM_INT = "EX_PARAM_INT";
    public static final String EX_PARAM_OBJ = "EX_PARAM_OBJ";

    /**
     * Static, so it is shared by every BaseActivity instance. Any screen's getParamObj returns the
     * last object stored by startPageForResult until another call overwrites it.
     */
    private static Object m_paramObj = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Activity Transfer
     */
    public void startPage(Class<?> cls) {
        startPage(cls, null);
    }
    public void startPage(Class<?> cls, String szParam) {
        // When cls is null no intent is built and nothing is started. The same holds for the other
        // class-based overloads.
        if (cls != null) {
            Intent in = new Intent(this, cls);
            // With CLEAR_TOP and SINGLE_TOP, if the target is already in the task, the screens
            // above it are closed and the existing instance gets onNewIntent instead of a new copy
            // being created.
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if(szParam != null) {
                // When szParam is null the extra is not added, so getParamStr on the target
                // returns null.
                in.putExtra(EX_PARAM_STR, szParam);
            }
            startActivity(in);
        }
    }
    public void startPage(Class<?> cls, int nParam) {
        if (cls != null) {
            Intent in = new Intent(this, cls);
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            in.putExtra(EX_PARAM_INT, nParam);
            startActivity(in);
        }
    }
    public void startPage(Class<?> cls, int nParam, String szParam) {
        if (cls != null) {
            Intent intent = new Intent(this, cls);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(EX_PARAM_INT, nParam);
            if(szParam != null) {
                intent.putExtra(EX_PARAM_STR, szParam);
            }
            startActivity(intent);
        }
    }
    public void startPage(Class<?> cls, int nParam, String[] arrParam) {
        if (cls != null) {
            Intent in = new Intent(this, cls);
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            in.putExtra(EX_PARAM_INT, nParam);
            if(arrParam != null) {
                // The array goes under the same key as the single string, so the target must read
                // it with getParamArray. getStringExtra does not return an array value.
                in.putExtra(EX_PARAM_STR, arrParam);
            }
            startActivity(in);
        }
    }

    /**
     * The caller's intent is started as is, with none of the launch flags added by the other
     * overloads.
     */
    public void startPage(Intent intent) {
        startActivity(intent);
    }

    /**
     * Activity Transfer With Result
     */
    public void startPageForResult(Class<?> cls, int reqCode, String szParam) {
        if (cls != null) {
            Intent in = new Intent(this, cls);
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (szParam != null) {
                in.putExtra(EX_PARAM_STR, szParam);
            }

            // reqCode comes back in this activity's onActivityResult once the started screen
            // finishes.
            startActivityForResult(in, reqCode);
        }
    }

    public void startPageForResult(Class<?> cls, int reqCode, String szParam, Object paramObj) {
        if (cls != null) {
            Intent in = new Intent(this, cls);
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (szParam != null) {
                in.putExtra(EX_PARAM_STR, szParam);
            }
            // The object is stored before the start, so the new screen can already read it in its
            // onCreate.
            m_paramObj = paramObj;
            startActivityForResult(in, reqCode);
        }
    }

    public void startPageForResult(Class<?> cls, int reqCode) {
        if (cls != null) {
            Intent in = new Intent(this, cls);
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(in, reqCode);
        }
    }

    public void startPageForResult(Intent intent, int reqCode) {
        startActivityForResult(intent, reqCode);
    }

    public String getParamStr() {
        // This reads getIntent(), which is the launching intent. An intent delivered later through
        // onNewIntent is not seen here unless setIntent is called.
        return getIntent().getStringExtra(EX_PARAM_STR);
    }

    public int getParamInt() {
        // Returns -1 when no int was passed, as with startPage(cls) or startPage(cls, szParam).
        return getIntent().getIntExtra(EX_PARAM_INT, -1);
    }

    public Object getParamObj() {
        return m_paramObj;
    }

    public String[] getParamArray() {
        return getIntent().getStringArrayExtra(EX_PARAM_STR);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void showLoading(boolean bShow)
    {

    }

}
