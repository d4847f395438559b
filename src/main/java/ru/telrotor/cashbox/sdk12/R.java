package ru.telrotor.cashbox.sdk12;

/**
 * Класс ресурсов приложения
 */
public final class R
{
    private  R() { }

    public static final class string
    {
        private string() {  }
        
        public static int app_name = 2131755035;
        public static int check_data_empty_message = 2131755042;
        public static int check_item_empty_message = 2131755043;
        public static int correction_data_empty_message = 2131755064;
        public static int correction_money_empty_message = 2131755065;
        public static int not_remote_service_connect_message = 2131755120;
    }
}
