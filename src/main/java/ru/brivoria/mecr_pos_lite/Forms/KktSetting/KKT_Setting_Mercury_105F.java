package ru.brivoria.mecr_pos_lite.Forms.KktSetting;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.brivoria.mecr_pos_lite.AppState;
import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.KKT.KKT_Mercury_105F;
import ru.brivoria.mecr_pos_lite.KKT.KKT_Mercury_105F_12;
import ru.brivoria.mecr_pos_lite.KKT.Mercury_105F.CloseFN;
import ru.brivoria.mecr_pos_lite.KKT.Mercury_105F.OFD_OISM_setting;
import ru.brivoria.mecr_pos_lite.KKT.Mercury_105F.OFD_setting;
import ru.brivoria.mecr_pos_lite.KKT.Mercury_105F.Print_FD;
import ru.brivoria.mecr_pos_lite.R;
import ru.brivoria.mecr_pos_lite.ReportOnGoodsSold;
import ru.telrotor.cashbox.sdk12.CashboxCoreService;
import ru.telrotor.cashbox.sdk12.domain.DeviceInfo;
import ru.telrotor.cashbox.sdk12.exception.CommandExecutionException;

/**
 * Сервисные функции Меркурия-105Ф (ФФД 1.1 и 1.2) через кассовое ядро: внесение и выплата, товарный
 * отчёт смены, печать ФД, допечатка, диагностика, настройки ОФД/ОИСМ/ОКП, заводской номер и
 * операции с ФН (закрытие, сброс), открытые переключателем «Доступ».
 */
public class KKT_Setting_Mercury_105F extends Fragment {

    private View закрытиеФН, сбросФН;

    public KKT_Setting_Mercury_105F() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_kkt_setting_mercury_105, container, false);

        v.findViewById(R.id.KKTSetting_105_Внесение).setOnClickListener(x -> ввестиСумму("Внесение наличных", true));
        v.findViewById(R.id.KKTSetting_105_Выплата).setOnClickListener(x -> ввестиСумму("Выплата наличных", false));
        v.findViewById(R.id.KKTSetting_105_СменныйТоварныйОтчет).setOnClickListener(x -> выполнить(() -> {
            try {
                new ReportOnGoodsSold(requireContext().getApplicationContext()).run();
            } catch (RuntimeException e) {
                Throwable причина = e.getCause() != null ? e.getCause() : e;
                if (причина instanceof CommandExecutionException)
                    return new ErrMessage(((CommandExecutionException) причина).getErrorCode(), причина.getMessage());
                return new ErrMessage(2050, причина.getMessage());
            }
            return new ErrMessage(0, "Выполнено");
        }));
        v.findViewById(R.id.KKTSetting_105_ПечатьФД_ПоНомеру).setOnClickListener(x -> печатьФД(false, false));
        v.findViewById(R.id.KKTSetting_105_ПечатьФД_ПоНомеруИзАрхива).setOnClickListener(x -> печатьФД(true, false));
        v.findViewById(R.id.KKTSetting_105_ПечатьКопииОтчетаРегистрации).setOnClickListener(x -> печатьФД(false, true));
        v.findViewById(R.id.KKTSetting_105_ПрерваннаяПечать).setOnClickListener(x -> выполнитьЯдром(я -> я.continuePrinting()));
        v.findViewById(R.id.KKTSetting_105_ДиагоностическийОтчет).setOnClickListener(x -> выполнитьЯдром(я -> я.diagnosticReport()));
        v.findViewById(R.id.KKTSetting_105_НастройкиОФД).setOnClickListener(x -> настройкиОФД());
        v.findViewById(R.id.KKTSetting_105_ПолучитьЗН).setOnClickListener(x -> выполнить(() -> {
            String json = AppState.kkt.TekKKT.ПолучитьПараметр_S("deviceInfo");
            if (TextUtils.isEmpty(json)) return new ErrMessage(2050, "Нет связи с кассовым ядром");
            DeviceInfo info = new Gson().fromJson(json, DeviceInfo.class);
            return new ErrMessage(0, "Заводской номер ККТ: " + info.getDeviceSerial() + "\nНомер ФН: " + info.getFiscalSerial());
        }));

        закрытиеФН = v.findViewById(R.id.KKTSetting_105_ЗакрытиеФН);
        сбросФН = v.findViewById(R.id.KKTSetting_105_СбросФН);
        закрытиеФН.setOnClickListener(x -> startActivity(new Intent(getActivity(), CloseFN.class)));
        сбросФН.setOnClickListener(x -> new AlertDialog.Builder(requireActivity())
                .setTitle("Сброс ФН")
                .setMessage("Все данные ФН будут удалены. Продолжить?")
                .setPositiveButton("Да", (d, w) -> выполнитьЯдром(я -> я.resetFn()))
                .setNegativeButton("Отмена", null)
                .show());
        Switch доступ = v.findViewById(R.id.KKTSetting_105_Доступ);
        доступ.setChecked(AppState.доступКкнопкамПоРаботеС_ФН);
        доступ.setOnCheckedChangeListener((b, включен) -> {
            AppState.доступКкнопкамПоРаботеС_ФН = включен;
            доступКФН();
        });
        доступКФН();
        return v;
    }

    private void доступКФН() {
        закрытиеФН.setEnabled(AppState.доступКкнопкамПоРаботеС_ФН);
        сбросФН.setEnabled(AppState.доступКкнопкамПоРаботеС_ФН);
    }

    /** Сервис кассового ядра той версии ФФД, что и выбранный драйвер. */
    private static CashboxCoreService ядро() {
        return AppState.kkt.TekKKT instanceof KKT_Mercury_105F ? AppState.coreService : AppState.coreService12;
    }

    private interface КомандаЯдра {
        void выполнить(CashboxCoreService ядро) throws RemoteException, CommandExecutionException;
    }

    private interface Действие {
        ErrMessage выполнить();
    }

    private void выполнитьЯдром(КомандаЯдра команда) {
        выполнить(() -> {
            if (ядро() == null) return new ErrMessage(2050, "Нет связи с кассовым ядром");
            try {
                команда.выполнить(ядро());
                return new ErrMessage(0, "Выполнено");
            } catch (RemoteException e) {
                return new ErrMessage(2050, e.getMessage());
            } catch (CommandExecutionException e) {
                return new ErrMessage(e.getErrorCode(), e.getMessage());
            }
        });
    }

    /** Долгие обращения к ядру — в фоне; ответ показывается на экране. */
    private void выполнить(Действие действие) {
        FragmentActivity экран = requireActivity();
        ProgressDialog ожидание = new ProgressDialog(экран);
        ожидание.setMessage("Подождите...");
        ожидание.setCancelable(false);
        ожидание.show();
        ExecutorService поток = Executors.newSingleThreadExecutor();
        поток.submit(() -> {
            ErrMessage результат = безопасно(действие);
            экран.runOnUiThread(() -> {
                if (экран.isDestroyed()) return;
                ожидание.dismiss();
                результат.showAlertDialog(экран);
            });
        });
        поток.shutdown();
    }

    private static ErrMessage безопасно(Действие действие) {
        try {
            return действие.выполнить();
        } catch (RuntimeException e) {
            return new ErrMessage(2050, e.toString());
        }
    }

    private static long вКопейки(String текст) {
        try {
            return Math.round(Double.parseDouble(текст.replace(',', '.')) * 100);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Сумма в рублях с копейками; внесение или выплата через драйвер в копейках. */
    private void ввестиСумму(String заголовок, boolean внесение) {
        EditText сумма = new EditText(requireActivity());
        сумма.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        AppState.DecimalDigitsInput(сумма, 2);
        new AlertDialog.Builder(requireActivity())
                .setTitle(заголовок)
                .setMessage("Сумма, руб.")
                .setView(сумма)
                .setPositiveButton("OK", (d, w) -> {
                    String текст = сумма.getText().toString().trim();
                    long копейки = TextUtils.isEmpty(текст) ? 0 : вКопейки(текст);
                    if (копейки <= 0) {
                        new ErrMessage(5016, "Сумма должна быть больше нуля").showAlertDialog(requireActivity());
                        return;
                    }
                    выполнить(() -> {
                        if (AppState.kkt.TekKKT instanceof KKT_Mercury_105F) {
                            KKT_Mercury_105F ккт = (KKT_Mercury_105F) AppState.kkt.TekKKT;
                            return внесение ? ккт.внесениеДенежныхСумм(копейки) : ккт.выплатаДенежныхСумм(копейки);
                        }
                        if (AppState.kkt.TekKKT instanceof KKT_Mercury_105F_12) {
                            KKT_Mercury_105F_12 ккт = (KKT_Mercury_105F_12) AppState.kkt.TekKKT;
                            return внесение ? ккт.внесениеДенежныхСумм(копейки) : ккт.выплатаДенежныхСумм(копейки);
                        }
                        return new ErrMessage(5000, "Не создано подключение к ККТ");
                    });
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    private void печатьФД(boolean изАрхива, boolean отчетРегистрации) {
        startActivity(new Intent(getActivity(), Print_FD.class)
                .putExtra("isArchive", изАрхива)
                .putExtra("isRegistration", отчетРегистрации));
    }

    /** ФФД 1.1 — настройки ОФД; ФФД 1.2 — выбор ОФД, ОИСМ или ОКП. */
    private void настройкиОФД() {
        if (AppState.kkt.TekKKT instanceof KKT_Mercury_105F) {
            startActivity(new Intent(getActivity(), OFD_setting.class));
            return;
        }
        String[] список = {"Настройки ОФД", "Настройки ОИСМ", "Настройки ОКП"};
        new AlertDialog.Builder(requireActivity())
                .setTitle("Настройки")
                .setItems(список, (d, выбор) -> startActivity(new Intent(getActivity(), OFD_OISM_setting.class)
                        .putExtra("СписокНастроек", список)
                        .putExtra("Текущая", выбор)))
                .show();
    }
}
