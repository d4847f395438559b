/*
 * Holds one hot-key binding: a form name, a key code, an action code and an action text. getJson
 * writes only the key code and action code. putJson reads them back and fills the form name and
 * action text from matching entries of the list that Tabs returns for "ТаблицаГорячихКлавиш".
 */
package ru.brivoria.mecr_pos_lite;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyBinding {
    private String НазваниеФормы;
    private int keyCode;
    private int КодДействия;
    private String Действие;

    public KeyBinding() {
    };

    public KeyBinding(String _FormName, int _keyCode, int _КодДействия, String _Действие) {
        НазваниеФормы = _FormName;
        keyCode = _keyCode;
        Действие = _Действие;
        КодДействия = _КодДействия;
    }

    public String getНазваниеФормы() {
        return НазваниеФормы;
    }

    public int getkeyCode() {
        return keyCode;
    }

    public void setkeyCode(int value) {
        keyCode = value;
    }

    public int getКодДействия() {
        return КодДействия;
    }

    public String getДействие() {
        return Действие;
    }
    /**
     * Only keyCode and КодДействия are written. The form name and action text are rebuilt from the
     * table by putJson. On JSONException the trace is printed and null is returned.
     */
    public JSONObject getJson() {
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("keyCode", keyCode);
            jsObj.put("КодДействия", КодДействия);
        return jsObj;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Returns true only when КодДействия is present. It returns false when keyCode is present but
     * zero, and when КодДействия is absent; in the second case keyCode may already have been
     * updated.
     */
    public boolean putJson(JSONObject jsObj) {
        try {
            if (jsObj.has("keyCode")) {
                // A zero key code rejects the whole object before any field is changed.
                if (jsObj.getInt("keyCode") == 0) {
                    return false;
                }
                keyCode = jsObj.getInt("keyCode");
            }
            if (jsObj.has("КодДействия")) {
                КодДействия = jsObj.getInt("КодДействия");
                ArrayList tabl = new Tabs().getTabl("ТаблицаГорячихКлавиш");
                // The loop has no break, so when several entries share the action code the last
                // one wins. If none match, the form name and action text keep their previous
                // values.
                for (int Ш = 0; Ш < tabl.size(); Ш++) {
                    KeyBinding k = (KeyBinding) tabl.get(Ш);
                    if (КодДействия == k.getКодДействия()) {
                        НазваниеФормы = k.getНазваниеФормы();
                        Действие = k.getДействие();
                    }
                }
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}
