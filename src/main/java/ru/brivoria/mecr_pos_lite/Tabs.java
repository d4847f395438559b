/*
 * Holds fixed lookup tables that pair display names with integer codes, plus a list of KeyBinding
 * entries, all filled once by the constructor. ПолучитьНужнуюТаблицу picks a table by its string
 * name. getNameByKod, getKodByName and getTabl use it to turn a code into a name, a name into a
 * code, or a table into a list of its names. For ТипыЧеков and НалоговыеСтавки the pick depends on
 * AppState.ПолучитьСтрану() at call time: "UZ" swaps in the UZ variants. получитьЗначениеНДС
 * separately turns a tax code into a percentage for the current country.
 */
package ru.brivoria.mecr_pos_lite;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class Tabs
{
  /**
   * Every table is a LinkedHashMap, so getTabl lists names in the order the constructor puts them.
   * Within each table the codes are distinct, so a code matches at most one name.
   */
  private final Map<String,Integer> НалоговыеСтавки = new LinkedHashMap<>();
  private final Map<String,Integer> ТипыЧеков = new LinkedHashMap<>();
  /**
   * There is no code 3 in this table, so getNameByKod("СНО",3) returns "" while
   * getNameByKod("СНО",4) returns "ЕСХН".
   */
  private final Map<String,Integer> СНО = new LinkedHashMap<>();
  private final Map<String,Integer> ПризнакСпособаРасчета = new LinkedHashMap<>();
  private final Map<String,Integer> ПризнакПредметаРасчета = new LinkedHashMap<>();
  private final Map<String,Integer> ВидыАгента = new LinkedHashMap<>();
  /**
   * "нет" is mapped to 0 rather than to an Android key code, so code 0 means no key in this table.
   */
  private final Map<String,Integer> гКлавиши = new LinkedHashMap<>();//Выбор клавиши: "нет" или F1..F12
  private final Map<String,Integer> видМаркировки = new LinkedHashMap<>();
  /**
   * Shares codes 5 and 6 with НалоговыеСтавки but gives code 1 the 15% name. The same code
   * therefore reads differently depending on the country.
   */
  private final Map<String,Integer> НалоговыеСтавкиUZ = new LinkedHashMap<>();
  private final Map<String,Integer> ТипыЧековUZ = new LinkedHashMap<>();
  private final Map<String,Integer> МераКоличестваПредметаРасчета = new LinkedHashMap<>();
  /**
   * getTabl returns this list object itself, not a copy, so a caller that changes the returned
   * list changes the table for every later call.
   */
  private final ArrayList<KeyBinding> ТаблицаГорячихКлавиш = new ArrayList<>();
  
  
  public Tabs()
  {       
    this.МераКоличестваПредметаРасчета.put("Штука",0);
    this.МераКоличестваПредметаРасчета.put("Грамм",10);
    this.МераКоличестваПредметаРасчета.put("Килограмм",11);
    this.МераКоличестваПредметаРасчета.put("Тонна",12);
    this.МераКоличестваПредметаРасчета.put("Сантиметр",20);
    this.МераКоличестваПредметаРасчета.put("Дециметр",21);
    this.МераКоличестваПредметаРасчета.put("Метр",22);
    this.МераКоличестваПредметаРасчета.put("Квадратный сантиметр",30);
    this.МераКоличестваПредметаРасчета.put("Квадратный дециметр",31);
    this.МераКоличестваПредметаРасчета.put("Квадратный метр",32);
    this.МераКоличестваПредметаРасчета.put("Миллилитр",40);
    this.МераКоличестваПредметаРасчета.put("Литр",41);
    this.МераКоличестваПредметаРасчета.put("Кубический метр",42);
    this.МераКоличестваПредметаРасчета.put("Киловатт час",50);
    this.МераКоличестваПредметаРасчета.put("Гигакалория",51);
    this.МераКоличестваПредметаРасчета.put("Сутки (день)",70);
    this.МераКоличестваПредметаРасчета.put("Час",71);
    this.МераКоличестваПредметаРасчета.put("Минута",72);
    this.МераКоличестваПредметаРасчета.put("Секунда",73);
    this.МераКоличестваПредметаРасчета.put("Килобайт",80);
    this.МераКоличестваПредметаРасчета.put("Мегабайт",81);
    this.МераКоличестваПредметаРасчета.put("Гигабайт",82);
    this.МераКоличестваПредметаРасчета.put("Терабайт",83);
    // 255 is outside the 0–83 range used above, so code ranges cannot be assumed contiguous.
    this.МераКоличестваПредметаРасчета.put("Иная ед. измерения",255);
    this.видМаркировки.put("Прочая маркируемая продукция",1);
    this.видМаркировки.put("Табачная продукция",2);
    this.видМаркировки.put("Меховые изделия",3);
    this.видМаркировки.put("Обувная продукция",4);
    this.видМаркировки.put("Лекарственные препараты",5);
    this.видМаркировки.put("Фотоаппараты и лампы-вспышки",6);
    this.видМаркировки.put("Шины и покрышки",7);
    this.видМаркировки.put("Товары легкой промышленности",8);
    this.видМаркировки.put("Духи и туалетная вода",9);
    this.НалоговыеСтавки.put("НДС 20%",1);
    this.НалоговыеСтавки.put("НДС 10%",2);
    this.НалоговыеСтавки.put("НДС расчетная 20/120",3);
    this.НалоговыеСтавки.put("НДС расчетная 10/110",4);
    this.НалоговыеСтавки.put("НДС 0%",5);
    this.НалоговыеСтавки.put("НДС не облагается",6);
    // Inserted in the order 6, 5, 1, so getTabl("НалоговыеСтавки") under "UZ" lists the untaxed
    // entry first.
    this.НалоговыеСтавкиUZ.put("НДС не облагается",6);
    this.НалоговыеСтавкиUZ.put("НДС 0%",5);
    this.НалоговыеСтавкиUZ.put("НДС 15%",1);
    this.ТипыЧеков.put("Приход",0);
    this.ТипыЧеков.put("Возврат прихода",1);
    this.ТипыЧеков.put("Расход",2);
    this.ТипыЧеков.put("Возврат расхода",3);
    this.ТипыЧековUZ.put("Продажа",0);
    this.ТипыЧековUZ.put("Возврат",1);
    this.СНО.put("Общая",0);
    this.СНО.put("Упрощенная (Доход)",1);
    this.СНО.put("Упрощенная (Доход минус Расход)",2);
    this.СНО.put("ЕСХН",4);
    this.СНО.put("Патент",5);
    this.ПризнакСпособаРасчета.put("Предоплата 100%",1);
    this.ПризнакСпособаРасчета.put("Предоплата",2);
    this.ПризнакСпособаРасчета.put("Аванс",3);
    this.ПризнакСпособаРасчета.put("Полный расчет",4);
    this.ПризнакСпособаРасчета.put("Частичный расчет и кредит",5);
    this.ПризнакСпособаРасчета.put("Передача в кредит",6);
    this.ПризнакСпособаРасчета.put("Оплата кредита",7);
    this.ПризнакПредметаРасчета.put("Товар",1);
    this.ПризнакПредметаРасчета.put("Подакцизный товар",2);
    this.ПризнакПредметаРасчета.put("Работа",3);
    this.ПризнакПредметаРасчета.put("Услуга",4);
    this.ПризнакПредметаРасчета.put("Ставка азартной игры",5);
    this.ПризнакПредметаРасчета.put("Выигрыш азартной игры",6);
    this.ПризнакПредметаРасчета.put("Лотерейный билет",7);
    this.ПризнакПредметаРасчета.put("Выигрыш лотереи",8);
    this.ПризнакПредметаРасчета.put("Предоставление РИД",9);
    this.ПризнакПредметаРасчета.put("Платеж",10);
    this.ПризнакПредметаРасчета.put("Агентское вознаграждение",11);
    this.ПризнакПредметаРасчета.put("Составной предмет расчета",12);
    this.ПризнакПредметаРасчета.put("Иной предмет расчета",13);
    this.ПризнакПредметаРасчета.put("Имущественное право",14);
    this.ПризнакПредметаРасчета.put("Внереализационный доход",15);
    this.ПризнакПредметаРасчета.put("Страховые взносы",16);
    this.ПризнакПредметаРасчета.put("Торговый сбор",17);
    this.ПризнакПредметаРасчета.put("Курортный сбор",18);
    this.ПризнакПредметаРасчета.put("Залог",19);
    this.ВидыАгента.put("Банковский платежный агент",0);
    this.ВидыАгента.put("Банковский платежный субагент",1);
    this.ВидыАгента.put("Платежный агент",2);
    this.ВидыАгента.put("Платежный субагент",3);
    this.ВидыАгента.put("Поверенный",4);
    this.ВидыАгента.put("Комиссионер",5);
    this.ВидыАгента.put("Агент",6);
    // The first argument names the screen. The third is a sequence number: 1–14 for MainActivity
    // and 20–24 for Oplata, so the two screens never share a number.
    this.ТаблицаГорячихКлавиш.add(new KeyBinding("MainActivity",0,1,"Главный экран. Открытие кассовой смены"));
    this.ТаблицаГорячихКлавиш.add(new KeyBinding("MainActivity",0,2,"Главный экран. Закрытие кассовой смены"));
    this.ТаблицаГорячихКлавиш.add(new KeyBinding("MainActivity",0,3,"Главный экран. X-Отчет"));
    this.ТаблицаГорячихКлавиш.add(new KeyBinding("MainActivity",0,4,"Главный экран. ЖурналЧеков"));
    this.ТаблицаГорячихКлавиш.add(new KeyBinding("MainActivity",0,5,"Главный экран. Покупатель"));
    this.ТаблицаГорячихКлавиш.add(new KeyBinding("MainActivity",0,6,"Главный экран. Добавить. Справочник товаров"));
    this.ТаблицаГорячихКлавиш.add(new KeyBinding("MainActivity",0,7,"Главный экран. Добавить. Свободная цена"));
    this.ТаблицаГорячихКлавиш.add(new KeyBinding("MainActivity",0,8,"Главный экран. Добавить. Код/Штрихкод"));
    this.ТаблицаГорячихКлавиш.add(new KeyBinding("MainActivity",0,9,"Главный экран. Добавить. Камера"));
    this.ТаблицаГорячихКлавиш.add(new KeyBinding("MainActivity",0,10,"Главный экран. Итого"));
    this.ТаблицаГорячихКлавиш.add(new KeyBinding("MainActivity",0,11,"Главный экран. Приход / Возврат прихода / Расход / Возврат расхода"));
    this.ТаблицаГорячихКлавиш.add(new KeyBinding("MainActivity",0,12,"Главный экран. Удалить чек"));
    this.ТаблицаГорячихКлавиш.add(new KeyBinding("MainActivity",0,13,"Главный экран. Настройка"));
    this.ТаблицаГорячихКлавиш.add(new KeyBinding("MainActivity",0,14,"Главный экран. Скидка"));
    this.ТаблицаГорячихКлавиш.add(new KeyBinding("Oplata",0,20,"Оплата. Оплатить"));
    this.ТаблицаГорячихКлавиш.add(new KeyBinding("Oplata",0,21,"Оплата. Безналичные"));
    this.ТаблицаГорячихКлавиш.add(new KeyBinding("Oplata",0,22,"Оплата. Без Сдачи"));
    this.ТаблицаГорячихКлавиш.add(new KeyBinding("Oplata",0,23,"Оплата. Дополнительно"));
    this.ТаблицаГорячихКлавиш.add(new KeyBinding("Oplata",0,24,"Оплата. Кассир"));
    this.гКлавиши.put("нет",0);
    // Only F1–F12 follow, taken from Android KeyEvent constants rather than literal numbers.
    this.гКлавиши.put("F1",KeyEvent.KEYCODE_F1);//131
    this.гКлавиши.put("F2",KeyEvent.KEYCODE_F2);
    this.гКлавиши.put("F3",KeyEvent.KEYCODE_F3);
    this.гКлавиши.put("F4",KeyEvent.KEYCODE_F4);
    this.гКлавиши.put("F5",KeyEvent.KEYCODE_F5);
    this.гКлавиши.put("F6",KeyEvent.KEYCODE_F6);
    this.гКлавиши.put("F7",KeyEvent.KEYCODE_F7);
    this.гКлавиши.put("F8",KeyEvent.KEYCODE_F8);
    this.гКлавиши.put("F9",KeyEvent.KEYCODE_F9);
    this.гКлавиши.put("F10",KeyEvent.KEYCODE_F10);
    this.гКлавиши.put("F11",KeyEvent.KEYCODE_F11);//141
    this.гКлавиши.put("F12",KeyEvent.KEYCODE_F12);
  }
 
  private Map<String,Integer> ПолучитьНужнуюТаблицу(String ИмяТаблицы)
  {
     // A fresh empty map is the result for any unrecognised name, and callers test isEmpty() to
     // detect that. A recognised name returns the live field, not a copy.
     Map<String,Integer> СловарьДляПоиска=new LinkedHashMap<>();//переменная с нужным словпарем
     if(ИмяТаблицы.equals("СНО")) СловарьДляПоиска=  this.СНО;
     else
     {
       if(ИмяТаблицы.equals("ТипыЧеков")) 
       {
         СловарьДляПоиска=  this.ТипыЧеков;
         // The override runs after the default, so under "UZ" the RU check types are never
         // returned for this name.
         if (AppState.ПолучитьСтрану().equals("UZ")) СловарьДляПоиска = this.ТипыЧековUZ;
       }
       else
       {
         if (ИмяТаблицы.equals("НалоговыеСтавки"))
         {
           СловарьДляПоиска = this.НалоговыеСтавки;
           // Same pattern as the check types: the RU table is the default, and "UZ" replaces it
           // before the method returns.
           if (AppState.ПолучитьСтрану().equals("UZ")) СловарьДляПоиска = this.НалоговыеСтавкиUZ;
         }
         else
         {
           if(ИмяТаблицы.equals("ПризнакСпособаРасчета")) СловарьДляПоиска=this.ПризнакСпособаРасчета;
           else 
           {
              if(ИмяТаблицы.equals("ПризнакПредметаРасчета")) СловарьДляПоиска=this.ПризнакПредметаРасчета;
              else 
              {
                if(ИмяТаблицы.equals("ВидыАгента")) СловарьДляПоиска=this.ВидыАгента;
                else
                {
                  if(ИмяТаблицы.equals("гКлавиши")) СловарьДляПоиска=this.гКлавиши;
                  else
                  {
                    if(ИмяТаблицы.equals("видМаркировки")) СловарьДляПоиска=this.видМаркировки;
                    else
                    {
                      // A name matching no branch falls through all of them and leaves the empty
                      // map from the start.
                      if(ИмяТаблицы.equals("МераКоличестваПредметаРасчета")) СловарьДляПоиска=this.МераКоличестваПредметаРасчета;
                    }
                  }
                }
              }

           }
         }
       }
     }
     return СловарьДляПоиска;
  }
  public String getNameByKod(String ИмяТаблицы, int КодСтрокой)
  {
    // Stays "" when the table name is unknown or no entry carries the code, so an empty string is
    // the not-found result.
    String РезультатПоиска = "";
    Map<String,Integer> СловарьДляПоиска;
    СловарьДляПоиска = ПолучитьНужнуюТаблицу(ИмяТаблицы);//получаем таблицу
    if(СловарьДляПоиска.isEmpty()) return "";        
    // A linear scan over values, since the maps are keyed by name and cannot be looked up by code.
    for(Map.Entry<String, Integer> entry : СловарьДляПоиска.entrySet()) 
    {
      // There is no break, so a match is kept while the scan continues. equals boxes the int and
      // compares values, e.g. code 5 in ВидыАгента matches "Комиссионер".
      if(entry.getValue().equals(КодСтрокой))  РезультатПоиска=entry.getKey();//записываем результат поиска
    }
    return РезультатПоиска;
  }
  
  /**
     * @param ИмяТаблицы имя таблицы
     * @param НаименованиеВТаблице наименование в таблице
     * @return Код
     **/
  public int getKodByName(String ИмяТаблицы, String НаименованиеВТаблице)
  {
    Map<String,Integer> СловарьДляПоиска;
    СловарьДляПоиска = ПолучитьНужнуюТаблицу(ИмяТаблицы);//получаем таблицу
    // -1 marks an unknown table name. A known table never holds -1, so it cannot be mistaken for a
    // real code.
    if(СловарьДляПоиска.isEmpty()) return -1;        
    // The name must be present: for a missing name get returns null, and unboxing it to int throws
    // NullPointerException. For example, getKodByName("СНО","Патент") returns 5.
    return СловарьДляПоиска.get(НаименованиеВТаблице);//возвращаем результат поиска
  }
  
    /**
     * @param ИмяТаблицы имя таблицы
     * @return ArrayList
     **/
  public ArrayList getTabl(String ИмяТаблицы)
  {
    // Raw list: it holds String names here but KeyBinding objects for the hot-key table, so
    // callers must know which table they asked for.
    ArrayList СписокВозврата = new ArrayList();
    Map<String,Integer> СловарьДляПоиска;
    // Checked before ПолучитьНужнуюТаблицу, because the hot-key list is not a name-to-code map and
    // that method would return an empty map for it.
    if(ИмяТаблицы.equals("ТаблицаГорячихКлавиш")) return ТаблицаГорячихКлавиш;
    СловарьДляПоиска = ПолучитьНужнуюТаблицу(ИмяТаблицы);//получаем таблицу
    if(СловарьДляПоиска.isEmpty()) return СписокВозврата;        
    // Only keys are copied, so codes are not part of the result. A caller maps a chosen name back
    // with getKodByName.
    for(Map.Entry<String, Integer> entry : СловарьДляПоиска.entrySet()) СписокВозврата.add(entry.getKey());
    return СписокВозврата;
  }
  
  public int получитьЗначениеНДС(int КодТовара)
  {
    // -100 is returned when the country is neither "UZ" nor "RU", or the code is not handled for
    // that country. -1 means not taxed, and 0 is a real 0% rate.
    int Результат = -100;
    if (AppState.ПолучитьСтрану().equals("UZ"))
    {
      // Under "UZ" only codes 5, 1 and 6 are recognised, matching НалоговыеСтавкиUZ. Code 1 yields
      // 15 here but 20 under "RU".
      if (КодТовара == 5) Результат = 0;
      if (КодТовара == 1) Результат = 15;
      if (КодТовара == 6) Результат = -1;
    }
    // Tested independently of the UZ block, but a country string cannot equal both, so at most one
    // block sets the result.
    if (AppState.ПолучитьСтрану().equals("RU"))
    {
      switch (КодТовара)
      {
        case 1://НДС 20%
        // A rate code and its computed 20/120 form give the same percentage, so the caller cannot
        // tell them apart from this value.
        case 3://НДС расчетная 20/120
          Результат = 20;
          break;
        case 2://НДС 10%
        case 4://НДС расчетная 10/110
          Результат = 10;
          break;
        case 5://НДС 0%
          Результат = 0;  
          break;
        case 6://НДС не облагается
          Результат = -1;
          break;
        // Codes 7–12 have no name in НалоговыеСтавки, so getNameByKod("НалоговыеСтавки",7) returns
        // "" even though this method yields 5.
        case 7:
        case 9:
          Результат = 5;
          break;
        case 8:
        case 10:
          Результат = 7;
          break;
        case 11:
        case 12:
          Результат = 22;
          break;
      }
    }
    // A code not listed in the switch keeps -100. For example, код 13 under "RU" returns -100.
    return Результат;
  }
}
