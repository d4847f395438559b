/*
 * Static helpers for contact and tax-ID fields. Two EnterPhoneNumber variants build a "+7(XXX)
 * XXX-XX-XX" mask as digits are typed, one by resetting an EditText's text and one by editing an
 * Editable in place. Телефон_Экран rebuilds that mask from a stored number after Phone_Обработать
 * strips its separators. The validators check a phone number or e-mail against regexes and a 10-
 * or 12-digit tax number against weighted check digits.
 */
package ru.brivoria.mecr_pos_lite;

import android.text.Editable;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneNumber {

    private static final String PHONE_NUMBER_GARBAGE_REGEX = "[()\\s-]+";
    /**
     * After stripping, this accepts an optional "+" with one or two digits, or a leading "0", and
     * then ten digits starting with 3 to 9. E.g. "+7(912) 345-67-89" becomes "+79123456789", which
     * matches.
     */
    private static final String PHONE_NUMBER_REGEX = "^((\\+[1-9]?[0-9])|0)?[3-9][0-9]{9}$";
    private static final Pattern PHONE_NUMBER_PATTERN = Pattern.compile(PHONE_NUMBER_REGEX);
    private static final Pattern innPatter = Pattern.compile("\\d{10}|\\d{12}");
    /**
     * Check-digit weights; INNStep starts at an offset into this array, so each check uses its
     * tail.
     */
    private static final int[] checkArr = { 3, 7, 2, 4, 10, 3, 5, 9, 4, 6, 8 };
    public static final Pattern VALID_EMAIL_ADDRESS_REGEX =
            Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

    public static void EnterPhoneNumber(EditText editText) // для редактируемого окна
    {
        // фуекция форматирования ввода номера телефона
        String s = editText.getText().toString();

        // The length is read once, so at most one of the length branches below can act in a call;
        // each one inserts a separator before the last typed character.
        int l = editText.getText().length();

        // A text ending in a separator is left alone, so deleting back over a separator does not
        // make the mask add it again.
        if (s.endsWith("-") || s.endsWith(" ") || s.endsWith(" ")) {
            return;
        }
        // The first digit d typed becomes "+7(d", since the prefix goes in before it.
        if (l == 1)
            if (!s.contains("+")) {
                editText.setText(new StringBuilder(s).insert(s.length() - 1, "+7(").toString());
                editText.setSelection(editText.getText().length());
            }
        // Backspacing over the "(" of "+7(" leaves "+7", which is cleared so the field starts
        // empty again.
        if (l == 2)
            if (s.contains("+7")) {
                editText.setText("");
                editText.setSelection(editText.getText().length());
            }
        if (l == 3)
            if (!s.contains("(")) {
                editText.setText(new StringBuilder(s).insert(s.length() - 1, "(").toString());
                editText.setSelection(editText.getText().length());
            }

        // E.g. "+7(9123" (7 characters) becomes "+7(912)3"; at length 8 a space then goes before
        // the last digit.
        if (l == 7)
            if (!s.contains(")")) {
                editText.setText(new StringBuilder(s).insert(s.length() - 1, ")").toString());
                editText.setSelection(editText.getText().length());
            }
        if (l == 8) {
            editText.setText(new StringBuilder(s).insert(s.length() - 1, " ").toString());
            editText.setSelection(editText.getText().length());
        }
        if (l == 12)
            if (!s.contains("-")) {
                editText.setText(new StringBuilder(s).insert(s.length() - 1, "-").toString());
                editText.setSelection(editText.getText().length());
            }
        // Lengths 15 and 18 need an existing "-", so they add the second and third dash only after
        // the first one at length 12.
        if (l == 15)
            if (s.contains("-")) {
                    editText.setText(new StringBuilder(s).insert(s.length() - 1, "-").toString());
                    editText.setSelection(editText.getText().length());
                }

        if (l == 18)
            if (s.contains("-")) {
                    editText.setText(new StringBuilder(s).insert(s.length() - 1, "-").toString());
                    editText.setSelection(editText.getText().length());
                }

        return;
    }

    public static void EnterPhoneNumber(Editable editable) // для редактируемого окна
    {
        // фуекция форматирования ввода номера телефона
        String s = editable.toString();
        int l = editable.length();
        // Goes on to format if the text is just "+" or ends in neither a separator nor "+";
        // otherwise the else branch removes that last character.
        if ((s.endsWith("+") && l == 1)
                || (
                !s.endsWith("-") && !s.endsWith(" ") && !s.endsWith("(") && !s.endsWith(")") && !s.endsWith("+"))) {
            if (l == 1)
                if (!s.contains("+")) {
                    // A first digit gets "+7(" in front of it; a first "+" gets "7(" after it, so
                    // both give the same prefix.
                    editable.insert(s.length() - 1, "+7(");
                } else
                    editable.append("7(");

            if (l == 2)
                if (s.contains("+7")) {
                    editable.delete(0, l);
                }
            // Only a text that has a "+" but no "(" at length 3 gets "(" added at its end; without
            // a "+" nothing is added.
            if (l == 3)
                if (!s.contains("(")) {
                    if (s.contains("+"))
                        editable.append("(");
                }

            if (l == 7)
                if (!s.contains(")")) {
                    editable.insert(s.length() - 1, ")");
                }
            if (l == 8) {
                editable.insert(s.length() - 1, " ");
            }
            if (l == 12)
                if (!s.contains("-")) {
                    editable.insert(s.length() - 1, "-");
                }
            if (l == 15)
                if (s.contains("-")) {
                    editable.insert(s.length() - 1, "-");
                }

            if (l == 18)
                if (s.contains("-")) {
                    editable.insert(s.length() - 1, "-");
                }
        } else {
            // условие всегда истинно: удаляется последний разделитель, кроме "(" в "+7("
            if (l != 3 || l != 7 || l != 8 || l != 12 || l != 15 || l != 18) {
                // The "(" of "+7(" is kept, so backspacing a first digit leaves "+7(" and a second
                // backspace reaches the clearing branch at length 2.
                if (l == 3 && s.endsWith("("))
                    return;
                // Drops the one trailing separator or stray "+", e.g. "+7(912) " becomes
                // "+7(912)", and a dash typed by hand is removed at once.
                editable.delete(l - 1, l);
            }
            return;
        }
    }

    public static String Телефон_Экран(String Тел) {
        // отобрадение номера телефона в красивом виде

        String str = Phone_Обработать(Тел);
        String ОТелефон = "";

        // Positions are counted from 1 on the stripped text. "(" follows position 2, ") " follows
        // 5, and "-" follows 8 and 10, so "+79123456789" becomes "+7(912) 345-67-89". A shorter
        // input just stops early with the separators it has reached.
        for (int i = 0; i < str.length(); i++) {
            String Курсор = str.substring(i, i + 1);

            if (i + 1 == 1) {
                ОТелефон = ОТелефон + Курсор;
                continue;
            }
            if (i + 1 == 2) {
                ОТелефон = ОТелефон + Курсор + "(";
                continue;
            }
            if (i + 1 > 2 && i + 1 < 5) {
                ОТелефон = ОТелефон + Курсор;
                continue;
            }
            if (i + 1 == 5) {
                ОТелефон = ОТелефон + Курсор + ") ";
                continue;
            }
            if (i + 1 > 5 && i + 1 < 8) {
                ОТелефон = ОТелефон + Курсор;
                continue;
            }
            if (i + 1 == 8) {
                ОТелефон = ОТелефон + Курсор + "-";
                continue;
            }
            if (i + 1 > 8 && i + 1 < 10) {
                ОТелефон = ОТелефон + Курсор;
                continue;
            }
            if (i + 1 == 10) {
                ОТелефон = ОТелефон + Курсор + "-";
                continue;
            }
            if (i + 1 > 10) {
                ОТелефон = ОТелефон + Курсор;
                continue;
            }

        }

        return ОТелефон;
    }

    /**
     * Only "(", ")", spaces and "-" are removed; a "+" and any other characters stay.
     */
    public static String Phone_Обработать(String Тел) {
        // форматирование номера телефона что бы убрать все лишнее
        String Phone_Обр = Тел.replace("(", "");
        Phone_Обр = Phone_Обр.replace(")", "");
        Phone_Обр = Phone_Обр.replace(" ", "");
        Phone_Обр = Phone_Обр.replace("-", "");

        return Phone_Обр;
    }

    public static boolean validatePhoneNumber(String phoneNumberStr) {
        // A null number is rejected before the regex is tried.
        boolean result = phoneNumberStr != null && PHONE_NUMBER_PATTERN.matcher(phoneNumberStr.replaceAll(PHONE_NUMBER_GARBAGE_REGEX, "")).matches();
        return result;
    }

    public static boolean validateEmail(String data){
        // The pattern is anchored at both ends, so find() only succeeds when the whole string is
        // one address; letters may be upper or lower case.
        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(data);
        return matcher.find();
    }

    public static boolean isValidINN(String innStr) {
        innStr = innStr.trim();
        if (!innPatter.matcher(innStr).matches()) return false;
        // Twelve-digit numbers need two check digits. The 11th is checked against the first ten
        // digits (weights 7,2,4,10,3,5,9,4,6,8), and the 12th against the first eleven digits
        // (weights from 3). Ten digits check only the last digit, using weights 2 to 8 on the
        // first nine.
        if (innStr.length() == 12) {
            if (INNStep(innStr, 2, 1)) return INNStep(innStr, 1, 0);
        } else
            return INNStep(innStr, 1, 2);
        return false;
    }
    private static boolean INNStep(String inn, int off, int ontoff) {
        int total = 0;
        // Subtracting 0x30 turns each ASCII digit into its value; off says how many characters
        // from the end the check digit sits, and the digits before it are summed.
        for (int i = 0, l = inn.length() - off; i < l; i++) {
            total += (inn.charAt(i) - 0x30) * checkArr[i + ontoff];
        }
        // The second modulus maps a remainder of 10 to 0, e.g. a total of 120 gives 120 % 11 = 10
        // and then 0.
        total %= 11;
        total %= 10;

        return total == (inn.charAt(inn.length() - off) - 0x30);
    }
}
