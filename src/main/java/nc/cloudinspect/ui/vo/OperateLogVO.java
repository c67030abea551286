/*
 * Backs one table row of a date, a total, a most value and twenty-four numbered string columns,
 * each kept in its own JavaFX SimpleStringProperty so a view can observe it. Each column has a
 * plain getter and a String setter that read and write the value of the property currently held.
 * It also has a Property accessor that hands out the property object itself, and a setter that
 * swaps in a different property object. Mixing the two setters matters, because listeners follow
 * the object, not the field.
 */
package nc.cloudinspect.ui.vo;

import javafx.beans.property.SimpleStringProperty;

/**
 * No equals or hashCode is declared, so two rows with equal column text are still distinct objects
 * in collection lookups.
 */
public class OperateLogVO {

    /**
     * Each constant spells its column's field name exactly, so a lookup by property name, as
     * JavaFX PropertyValueFactory does by calling the name plus Property(), resolves "funcdate" to
     * funcdateProperty() and likewise for the rest.
     */
    public static String FUNCDATE = "funcdate";
    public static String TOTAL = "total";
    public static String MOST = "most";
    public static String ONE = "one";
    public static String TWO = "two";
    public static String THREE = "three";
    public static String FOUR = "four";
    public static String FIVE = "five";
    public static String SIX = "six";
    public static String SEVEN = "seven";
    public static String EIGHT = "eight";
    public static String NINE = "nine";
    public static String TEN = "ten";
    public static String ELEVEN = "eleven";
    public static String TWELVE = "twelve";
    public static String THIRTEEN = "thirteen";
    public static String FOURTEEN = "fourteen";
    public static String FIFTEEN = "fifteen";
    public static String SIXTEEN = "sixteen";
    public static String SEVENTEEN = "seventeen";
    public static String EIGHTEEN = "eighteen";
    public static String NINETEEN = "nineteen";
    public static String TWENTY = "twenty";
    public static String TWENTYONE = "twentyone";
    public static String TWENTYTWO = "twentytwo";
    public static String TWENTYTHREE = "twentythree";
    public static String TWENTYFOUR = "twentyfour";

    /**
     * Every property starts with a null value, so each getter returns null until a value is set.
     * Creating the objects here lets the String setters work on a fresh row without prior setup.
     */
    private SimpleStringProperty funcdate = new SimpleStringProperty();
    private SimpleStringProperty total = new SimpleStringProperty();
    private SimpleStringProperty most = new SimpleStringProperty();
    private SimpleStringProperty one = new SimpleStringProperty();
    private SimpleStringProperty two = new SimpleStringProperty();
    private SimpleStringProperty three = new SimpleStringProperty();
    private SimpleStringProperty four = new SimpleStringProperty();
    private SimpleStringProperty five = new SimpleStringProperty();
    private SimpleStringProperty six = new SimpleStringProperty();
    private SimpleStringProperty seven = new SimpleStringProperty();
    private SimpleStringProperty eight = new SimpleStringProperty();
    private SimpleStringProperty nine = new SimpleStringProperty();
    private SimpleStringProperty ten = new SimpleStringProperty();
    private SimpleStringProperty eleven = new SimpleStringProperty();
    private SimpleStringProperty twelve = new SimpleStringProperty();
    private SimpleStringProperty thirteen = new SimpleStringProperty();
    private SimpleStringProperty fourteen = new SimpleStringProperty();
    private SimpleStringProperty fifteen = new SimpleStringProperty();
    private SimpleStringProperty sixteen = new SimpleStringProperty();
    private SimpleStringProperty seventeen = new SimpleStringProperty();
    private SimpleStringProperty eighteen = new SimpleStringProperty();
    private SimpleStringProperty nineteen = new SimpleStringProperty();
    private SimpleStringProperty twenty = new SimpleStringProperty();
    private SimpleStringProperty twentyone = new SimpleStringProperty();
    private SimpleStringProperty twentytwo = new SimpleStringProperty();
    private SimpleStringProperty twentythree = new SimpleStringProperty();
    private SimpleStringProperty twentyfour = new SimpleStringProperty();

    /**
     * Reads the value of whichever property object the field holds now, so after
     * setFuncdate(SimpleStringProperty) it reports the new object's value.
     */
    public String getFuncdate() {
        return funcdate.get();
    }

    /**
     * Returns the live object, not a copy, so anything attached to it sees later
     * setFuncdate(String) calls. If it is bound with bind(), setFuncdate(String) throws a
     * RuntimeException, since JavaFX refuses to set a bound property.
     */
    public SimpleStringProperty funcdateProperty() {
        return funcdate;
    }

    /**
     * Swaps the whole property object, so observers attached to the old one stay there and stop
     * seeing this row's updates. Passing null leaves the field null, after which getFuncdate and
     * setFuncdate(String) throw NullPointerException.
     */
    public void setFuncdate(SimpleStringProperty funcdate) {
        this.funcdate = funcdate;
    }

    /**
     * Changes the value in place and notifies the property's listeners on the calling thread.
     * Setting a string equal to the current one fires no change event.
     */
    public void setFuncdate(String funcdate) {
        this.funcdate.set(funcdate);
    }

    /**
     * Total is just another independent string; nothing here computes it from the numbered
     * columns.
     */
    public String getTotal() {
        return total.get();
    }

    public SimpleStringProperty totalProperty() {
        return total;
    }

    public void setTotal(SimpleStringProperty total) {
        this.total = total;
    }

    public void setTotal(String total) {
        this.total.set(total);
    }

    /**
     * Most is likewise stored as given; the class never compares columns to derive it.
     */
    public String getMost() {
        return most.get();
    }

    public SimpleStringProperty mostProperty() {
        return most;
    }

    /**
     * Example: after setMost("3"), a listener on mostProperty() sees "3". Calling setMost(new
     * SimpleStringProperty("9")) then makes getMost() return "9", while that listener still holds
     * the old object and keeps seeing "3".
     */
    public void setMost(SimpleStringProperty most) {
        this.most = most;
    }

    public void setMost(String most) {
        this.most.set(most);
    }

    /**
     * The numbered columns hold plain strings, so any number in them must be parsed by the caller.
     * Null comes back for a column never set.
     */
    public String getOne() {
        return one.get();
    }

    public SimpleStringProperty oneProperty() {
        return one;
    }

    public void setOne(SimpleStringProperty one) {
        this.one = one;
    }

    /**
     * Null is accepted and stored, so getOne() then returns null just as for a column never set.
     */
    public void setOne(String one) {
        this.one.set(one);
    }

    public String getTwo() {
        return two.get();
    }

    public SimpleStringProperty twoProperty() {
        return two;
    }

    public void setTwo(SimpleStringProperty two) {
        this.two = two;
    }

    public void setTwo(String two) {
        this.two.set(two);
    }

    public String getThree() {
        return three.get();
    }

    public SimpleStringProperty threeProperty() {
        return three;
    }

    public void setThree(SimpleStringProperty three) {
        this.three = three;
    }

    public void setThree(String three) {
        this.three.set(three);
    }

    public String getFour() {
        return four.get();
    }

    public SimpleStringProperty fourProperty() {
        return four;
    }

    /**
     * Order matters within a row: a value given to setFour(String) before this call is lost,
     * because it lived in the replaced object.
     */
    public void setFour(SimpleStringProperty four) {
        this.four = four;
    }

    public void setFour(String four) {
        this.four.set(four);
    }

    public String getFive() {
        return five.get();
    }

    public SimpleStringProperty fiveProperty() {
        return five;
    }

    public void setFive(SimpleStringProperty five) {
        this.five = five;
    }

    public void setFive(String five) {
        this.five.set(five);
    }

    public String getSix() {
        return six.get();
    }

    public SimpleStringProperty sixProperty() {
        return six;
    }

    public void setSix(SimpleStringProperty six) {
        this.six = six;
    }

    public void setSix(String six) {
        this.six.set(six);
    }

    public String getSeven() {
        return seven.get();
    }

    public SimpleStringProperty sevenProperty() {
        return seven;
    }

    public void setSeven(SimpleStringProperty seven) {
        this.seven = seven;
    }

    public void setSeven(String seven) {
        this.seven.set(seven);
    }

    public String getEight() {
        return eight.get();
    }

    public SimpleStringProperty eightProperty() {
        return eight;
    }

    public void setEight(SimpleStringProperty eight) {
        this.eight = eight;
    }

    public void setEight(String eight) {
        this.eight.set(eight);
    }

    public String getNine() {
        return nine.get();
    }

    public SimpleStringProperty nineProperty() {
        return nine;
    }

    public void setNine(SimpleStringProperty nine) {
        this.nine = nine;
    }

    public void setNine(String nine) {
        this.nine.set(nine);
    }

    public String getTen() {
        return ten.get();
    }

    /**
     * Binding another property to this one, e.g. label.textProperty().bind(row.tenProperty()),
     * keeps the label in step with setTen(String) but not with setTen(SimpleStringProperty).
     */
    public SimpleStringProperty tenProperty() {
        return ten;
    }

    public void setTen(SimpleStringProperty ten) {
        this.ten = ten;
    }

    public void setTen(String ten) {
        this.ten.set(ten);
    }

    public String getEleven() {
        return eleven.get();
    }

    public SimpleStringProperty elevenProperty() {
        return eleven;
    }

    public void setEleven(SimpleStringProperty eleven) {
        this.eleven = eleven;
    }

    public void setEleven(String eleven) {
        this.eleven.set(eleven);
    }

    public String getTwelve() {
        return twelve.get();
    }

    public SimpleStringProperty twelveProperty() {
        return twelve;
    }

    public void setTwelve(SimpleStringProperty twelve) {
        this.twelve = twelve;
    }

    public void setTwelve(String twelve) {
        this.twelve.set(twelve);
    }

    public String getThirteen() {
        return thirteen.get();
    }

    public SimpleStringProperty thirteenProperty() {
        return thirteen;
    }

    public void setThirteen(SimpleStringProperty thirteen) {
        this.thirteen = thirteen;
    }

    public void setThirteen(String thirteen) {
        this.thirteen.set(thirteen);
    }

    public String getFourteen() {
        return fourteen.get();
    }

    public SimpleStringProperty fourteenProperty() {
        return fourteen;
    }

    /**
     * A bare setFourteen(null) does not compile, since it matches both overloads equally. The
     * caller must cast null to String or SimpleStringProperty to choose one.
     */
    public void setFourteen(SimpleStringProperty fourteen) {
        this.fourteen = fourteen;
    }

    public void setFourteen(String fourteen) {
        this.fourteen.set(fourteen);
    }

    public String getFifteen() {
        return fifteen.get();
    }

    public SimpleStringProperty fifteenProperty() {
        return fifteen;
    }

    public void setFifteen(SimpleStringProperty fifteen) {
        this.fifteen = fifteen;
    }

    public void setFifteen(String fifteen) {
        this.fifteen.set(fifteen);
    }

    public String getSixteen() {
        return sixteen.get();
    }

    public SimpleStringProperty sixteenProperty() {
        return sixteen;
    }

    public void setSixteen(SimpleStringProperty sixteen) {
        this.sixteen = sixteen;
    }

    public void setSixteen(String sixteen) {
        this.sixteen.set(sixteen);
    }

    public String getSeventeen() {
        return seventeen.get();
    }

    public SimpleStringProperty seventeenProperty() {
        return seventeen;
    }

    public void setSeventeen(SimpleStringProperty seventeen) {
        this.seventeen = seventeen;
    }

    public void setSeventeen(String seventeen) {
        this.seventeen.set(seventeen);
    }

    public String getEighteen() {
        return eighteen.get();
    }

    public SimpleStringProperty eighteenProperty() {
        return eighteen;
    }

    public void setEighteen(SimpleStringProperty eighteen) {
        this.eighteen = eighteen;
    }

    public void setEighteen(String eighteen) {
        this.eighteen.set(eighteen);
    }

    public String getNineteen() {
        return nineteen.get();
    }

    public SimpleStringProperty nineteenProperty() {
        return nineteen;
    }

    /**
     * Installing one property object in two rows through this setter links them, so
     * setNineteen(String) on either row changes both.
     */
    public void setNineteen(SimpleStringProperty nineteen) {
        this.nineteen = nineteen;
    }

    public void setNineteen(String nineteen) {
        this.nineteen.set(nineteen);
    }

    public String getTwenty() {
        return twenty.get();
    }

    public SimpleStringProperty twentyProperty() {
        return twenty;
    }

    public void setTwenty(SimpleStringProperty twenty) {
        this.twenty = twenty;
    }

    /**
     * Each setter touches only its own column, so updating several columns fires one separate
     * change per column, in call order.
     */
    public void setTwenty(String twenty) {
        this.twenty.set(twenty);
    }

    public String getTwentyone() {
        return twentyone.get();
    }

    public SimpleStringProperty twentyoneProperty() {
        return twentyone;
    }

    public void setTwentyone(SimpleStringProperty twentyone) {
        this.twentyone = twentyone;
    }

    public void setTwentyone(String twentyone) {
        this.twentyone.set(twentyone);
    }

    public String getTwentytwo() {
        return twentytwo.get();
    }

    public SimpleStringProperty twentytwoProperty() {
        return twentytwo;
    }

    public void setTwentytwo(SimpleStringProperty twentytwo) {
        this.twentytwo = twentytwo;
    }

    public void setTwentytwo(String twentytwo) {
        this.twentytwo.set(twentytwo);
    }

    public String getTwentythree() {
        return twentythree.get();
    }

    public SimpleStringProperty twentythreeProperty() {
        return twentythree;
    }

    public void setTwentythree(SimpleStringProperty twentythree) {
        this.twentythree = twentythree;
    }

    public void setTwentythree(String twentythree) {
        this.twentythree.set(twentythree);
    }

    public String getTwentyfour() {
        return twentyfour.get();
    }

    public SimpleStringProperty twentyfourProperty() {
        return twentyfour;
    }

    public void setTwentyfour(SimpleStringProperty twentyfour) {
        this.twentyfour = twentyfour;
    }

    /**
     * This writes through the field at call time, so it targets whichever object
     * setTwentyfour(SimpleStringProperty) installed most recently.
     */
    public void setTwentyfour(String twentyfour) {
        this.twentyfour.set(twentyfour);
    }
}
