/*
 * Provides a Swing panel for entering a date and time, or a time alone, through separate numeric
 * text fields, a month combo box and, for locales whose long time format shows AM or PM, an AM/PM
 * combo. The constructor calls initialize, which detects the hour style and the locale's date
 * order and then lazily creates and lays out the components. Values come in through setCalendar or
 * setDate. fieldChanged and boundField wrap them into range as the user steps with arrow keys,
 * presses Enter or leaves a field, and getCalendar reads them back as a Calendar. Disabling swaps
 * the input panel for a read-only label that shows the formatted value or a fixed title.
 */
package ch.dunes.gui.date;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VCOComboBoxEditor;
import ch.dunes.gui.plaf.VCOComboBoxRenderer;
import ch.dunes.gui.plaf.VCOComboBoxUI;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.gui.plaf.VMOTextFieldUI;
import ch.dunes.util.TimeHelper;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

import javax.swing.FocusManager;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

/**
 * Serves as the action and focus listener for every text field it creates, so Enter and focus
 * changes all route into fieldChanged.
 */
public class DateTimeField
    extends JPanel
    implements ActionListener,FocusListener
{
    /**
     * Mode values are chosen in the constructor or in setMode; MODE_TIME leaves out the day, month
     * and year components, so their fields stay null.
     */
    public static final int MODE_TIME=1;
    public static final int MODE_DATE_TIME=0;

    /**
     * Distinct sample values for year, day and month. A date built from them is formatted in the
     * locale's short style, and each token is matched back to its component by value; for example,
     * US "1/15/99" gives month, day, year.
     */
    private static int YEAR_MARKER=99;
    private static int DAY_MARKER=15;
    private static int MONTH_MARKER=1;
    /**
     * Base size of a two-digit field; the year field and the month combo use twice this width.
     */
    private static int FIELD_WIDTH=25;
    private static int FIELD_HEIGHT=18;


    private JTextField dayField = null;

    private JLabel jLabel = null;

    private JLabel jLabel1 = null;

    private JTextField yearField = null;

    private JComboBox monthComboBox = null;

    private JLabel jLabel2 = null;

    private JPanel hourPanel = null;

    private JTextField hoursField = null;

    private JComboBox amPmCombo = null;

    private JLabel jLabel3 = null;

    private JTextField minuteField = null;

    private JLabel jLabel4 = null;

    private JTextField secondField = null;

    private JLabel jLabel5;
    /**
     * Shown instead of editablePanel while the component is disabled; its text is the formatted
     * value or uneditableTitle.
     */
    private JLabel uneditableLabel = null;
    private JPanel editablePanel = null;
    private int mode=MODE_DATE_TIME;
    /**
     * Set only by initAmPmMode; selects 1 to 12 hours with an AM/PM combo instead of 0 to 23.
     */
    private boolean amPmMode=false;
    /**
     * Shared by all instances; used for the read-only text in MODE_DATE_TIME, while timeDateFormat
     * serves MODE_TIME and the AM/PM detection.
     */
    private static DateFormat fullDateFormat=
        DateFormat.getDateTimeInstance(DateFormat.LONG,
            DateFormat.LONG);
    private static DateFormat timeDateFormat=
            DateFormat.getTimeInstance(DateFormat.LONG);
    /**
     * When non-null, replaces the formatted value in the read-only label.
     */
    private String uneditableTitle;
    private boolean m_editable=true;
  /**
   * Layout of editablePanel. initialize replaces it with a fresh left-aligned one, so an alignment
   * set earlier through setHorizontalAlignement falls back to LEFT after setMode.
   */
  FlowLayout mainLayout = new FlowLayout();

    public DateTimeField() {
        this(MODE_DATE_TIME);
    }

    /**
     * Builds the whole component tree at once; any mode value other than MODE_DATE_TIME behaves
     * like MODE_TIME, because initialize and formatDate test only for MODE_DATE_TIME.
     */
    public DateTimeField(int mode) {
        super(new GridLayout(1,1));
        this.mode=mode;
        initialize();
    }


    /**
     * Builds the editable panel, ordering the day, month and year
     * components as the short date format of the current locale does.
     */
    private void initialize() {
        // Clears earlier children so that setMode can call this again; lazily created fields
        // survive and keep their text.
        this.removeAll();
        this.setOpaque(false);
        initAmPmMode();
        mainLayout = new FlowLayout();
        mainLayout.setVgap(0);
        mainLayout.setHgap(0);
        mainLayout.setAlignment(FlowLayout.LEFT);
        DateFormat format=DateFormat.getDateInstance(DateFormat.SHORT);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR,YEAR_MARKER);
        c.set(Calendar.MONTH,MONTH_MARKER-1);
        c.set(Calendar.DAY_OF_MONTH,DAY_MARKER);
        // The separators /, - and . must split the short date into three tokens; a format with
        // other separators yields fewer tokens, and nextToken then throws NoSuchElementException.
        String dateTxt=format.format(c.getTime());
        StringTokenizer token=new StringTokenizer(dateTxt,"/-.");
        String[] pos=new String[]{
            token.nextToken().trim(),
            token.nextToken().trim(),
            token.nextToken().trim()};
        editablePanel = new JPanel();
        editablePanel.setOpaque(false);
        editablePanel.setLayout(mainLayout);
        // Date components follow the locale order held in pos, with the two slash labels between
        // them and the dash label before the time.
        if (mode == MODE_DATE_TIME) {
            editablePanel.add(this.getDateComponent(pos[0]), null);
            editablePanel.add(getJLabel(), null);
            editablePanel.add(this.getDateComponent(pos[1]), null);
            editablePanel.add(getJLabel1(), null);
            editablePanel.add(this.getDateComponent(pos[2]), null);
            editablePanel.add(getJLabel2(), null);
        }
        editablePanel.add(getHourField(), null);
        editablePanel.add(getJLabel3(), null);
        editablePanel.add(getMinuteField(), null);
        editablePanel.add(getJLabel4(), null);
        editablePanel.add(getSecondField(), null);
        editablePanel.add(getJLabel5(), null);
        // Built here but not added; setEnabled(false) swaps it in.
        uneditableLabel=new JLabel();
        uneditableLabel.setFont(UIUtils.getNormalTextFont());
        uneditableLabel.setForeground(UIUtils.dunesGrayText);
        uneditableLabel.setOpaque(false);
        uneditableLabel.setPreferredSize(new
            Dimension(FIELD_WIDTH,FIELD_HEIGHT+2));
        add(editablePanel);
    }
    /**
     * Formats the current time in the locale's long time style and switches to 12-hour entry when
     * the text contains AM or PM; it only ever sets the flag to true.
     */
    private void initAmPmMode(){
        String format=timeDateFormat.format(new Date());
        if(format.indexOf("AM")!=-1||format.indexOf("PM")!=-1)
            amPmMode=true;
        
    }

    /**
     * Maps one token of the marker date back to its component: 15 gives the day field, 1 the month
     * combo and 99 the year field. Leading zeros such as "01" still match after parseInt; any
     * other number throws IllegalArgumentException, and non-numeric text throws
     * NumberFormatException.
     */
    public Component getDateComponent(String val){
        int value=Integer.parseInt(val);
        if(value==DAY_MARKER)
            return getDayField();
        else if(value==MONTH_MARKER)
            return getMonthComboBox();
        else if(value==YEAR_MARKER)
            return getYearField();
        else 
            throw new IllegalArgumentException("Unable to parse local date");
    }
    /**
     * This method initializes dayField
     *
     * @return javax.swing.JTextField
     */
    private JTextField getDayField() {
        if (dayField == null) {
            dayField = createCommonTextField(2);
            dayField.setMinimumSize(new Dimension(FIELD_WIDTH,FIELD_HEIGHT));
            dayField.setPreferredSize(new Dimension(FIELD_WIDTH,FIELD_HEIGHT));
        }
        return dayField;
    }
    /**
     * This method initializes jLabel
     *
     * @return javax.swing.JLabel
     */
    private JLabel getJLabel() {
        if (jLabel == null) {
            jLabel = new JLabel();
            jLabel.setText(" / ");
            jLabel.setUI(new VMOLabelUI());
            jLabel.setForeground(VCOColors.FIELDLABEL);
            jLabel.setFont(VCOFonts.FIELDLABEL);
        }
        return jLabel;
    }

    /**
     * This method initializes jLabel1
     *
     * @return javax.swing.JLabel
     */
    private JLabel getJLabel1() {
        if (jLabel1 == null) {
            jLabel1 = new JLabel();
            jLabel1.setText(" / ");
            jLabel1.setUI(new VMOLabelUI());
            jLabel1.setForeground(VCOColors.FIELDLABEL);
            jLabel1.setFont(VCOFonts.FIELDLABEL);
        }
        return jLabel1;
    }

    /**
     * This method initializes yearField
     *
     * @return javax.swing.JTextField
     */
    private JTextField getYearField() {
        if (yearField == null) {
            yearField = createCommonTextField(4);
            yearField.setMinimumSize(new Dimension(FIELD_WIDTH*2,FIELD_HEIGHT));
            yearField.setPreferredSize(new Dimension(FIELD_WIDTH*2,FIELD_HEIGHT));
        }
        return yearField;
    }

    /**
     * This method initializes monthComboBox
     *
     * @return javax.swing.JComboBox
     */
    private JComboBox getMonthComboBox() {
        if (monthComboBox == null) {
            // Items are the shared MonthItem instances, whose index equals the Calendar month
            // constant, so setCalendar and getCalendar use the selected index directly as
            // Calendar.MONTH.
            monthComboBox = new JComboBox<>(getMonthItems());
            monthComboBox.setUI(new VCOComboBoxUI());
            monthComboBox.setRenderer(new VCOComboBoxRenderer());
            monthComboBox.setEditor(new VCOComboBoxEditor());
            monthComboBox.setMinimumSize(new Dimension(FIELD_WIDTH*2,FIELD_HEIGHT));
            monthComboBox.setPreferredSize(new Dimension(FIELD_WIDTH*2,FIELD_HEIGHT));
            monthComboBox.setBorder(new LineBorder(UIUtils.dunesControlBorder));
            // Up moves to the previous month and Down to the next, clamped at index 0 and the last
            // item with no wraparound; the event is consumed once handled.
            monthComboBox.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent e) {
                    int inc=0;
                    switch (e.getKeyCode()) {
                        case KeyEvent.VK_UP:
                            inc=-1;
                            break;
                        case KeyEvent.VK_DOWN:
                            inc=1;
                            break;
                        default:
                            break;
                    }
                    if(inc!=0){
                        int p=monthComboBox.getSelectedIndex();
                        p+=inc;
                        p=p<0?0:p;
                        p=p>=monthComboBox.getItemCount()?
                            monthComboBox.getItemCount()-1:p;
                        monthComboBox.setSelectedIndex(p);
                        e.consume();
                    }
                }
            });
        }
        return monthComboBox;
    }
    private MonthItem[] getMonthItems(){
        return MonthItem.items;
    }
    /**
     * Holds twelve month entries built once when the class loads, named with the default locale's
     * abbreviated MMM pattern; toString supplies the text the combo displays.
     */
    public static class MonthItem{
        public static MonthItem[] items=new MonthItem[12];
        public int month;
        public String name;
        static DateFormat df=new SimpleDateFormat("MMM");
        static {
            Calendar.getInstance();
            for(int t=0;t<12;t++){
                items[t]=new MonthItem(t);
            }
        }
        public MonthItem(int m){
            Calendar c=Calendar.getInstance();
            // Day 1 is set before the month so that a current day such as the 31st cannot roll
            // February over into March and mislabel the entry.
            c.set(Calendar.DAY_OF_MONTH,1);
            c.set(Calendar.MONTH,m);
            name=df.format(c.getTime());
            month=m;
        }
        public String toString(){
            return name;
        }
    }

    /**
     * This method initializes jLabel2
     *
     * @return javax.swing.JLabel
     */
    private JLabel getJLabel2() {
        if (jLabel2 == null) {
            jLabel2 = new JLabel();
            jLabel2.setText(" - ");
            jLabel2.setUI(new VMOLabelUI());
            jLabel2.setForeground(VCOColors.FIELDLABEL);
            jLabel2.setFont(VCOFonts.FIELDLABEL);
        }
        return jLabel2;
    }
    /**
     * This method initializes hourPanel
     *
     * @return javax.swing.JComponent
     */
    private JComponent getHourField() {
        // In 12-hour mode the panel switches to BorderLayout so the AM/PM combo sits east of the
        // hour field. One border surrounds both, which is why the inner field's own border is
        // removed.
        if (hourPanel == null) {
            hourPanel = new JPanel(new GridLayout(1,1));
            if(amPmMode)hourPanel = new JPanel(new BorderLayout());
            hourPanel.setBorder(new LineBorder(UIUtils.dunesBlackColor));
            hoursField = createCommonTextField(2);
            hoursField.setBorder(null);
            hoursField
                .setMinimumSize(new Dimension(FIELD_WIDTH,FIELD_HEIGHT));
            hoursField
                .setPreferredSize(new Dimension(FIELD_WIDTH,FIELD_HEIGHT));
            hourPanel.add(hoursField);
            if(amPmMode){
                // Index 0 is AM and 1 is PM, matching Calendar.AM and Calendar.PM, so setHour and
                // fillHour pass the index straight through.
                amPmCombo=new JComboBox<>(new String[] { "AM",
                "PM"
                });
                amPmCombo.setBorder(null);
                hourPanel.add(amPmCombo,BorderLayout.EAST);
                // The combo is 60 wide on macOS and otherwise FIELD_WIDTH+12, which is 37.
                int offset=UIUtils.isMacOs()?60:FIELD_WIDTH+12;
                amPmCombo
                    .setMinimumSize(new Dimension(offset,FIELD_HEIGHT));
                amPmCombo
                    .setPreferredSize(new Dimension(offset,FIELD_HEIGHT));
            }
        }
        return hourPanel;
    }
    /**
     * This method initializes jLabel3
     *
     * @return javax.swing.JLabel
     */
    private JLabel getJLabel3() {
        if (jLabel3 == null) {
            jLabel3 = new JLabel();
            jLabel3.setText(" h");
            jLabel3.setUI(new VMOLabelUI());
            jLabel3.setForeground(VCOColors.FIELDLABEL);
            jLabel3.setFont(VCOFonts.FIELDLABEL);
            jLabel3.setPreferredSize(new Dimension(FIELD_HEIGHT,FIELD_HEIGHT+2));
        }
        return jLabel3;
    }

    /**
     * This method initializes minuteField
     *
     * @return javax.swing.JTextField
     */
    private JTextField getMinuteField() {
        if (minuteField == null) {
            minuteField = createCommonTextField(2);
            minuteField.setMinimumSize(new Dimension(FIELD_WIDTH,FIELD_HEIGHT));
            minuteField.setPreferredSize(new Dimension(FIELD_WIDTH,FIELD_HEIGHT));
        }
        return minuteField;
    }

    /**
     * This method initializes jLabel4
     *
     * @return javax.swing.JLabel
     */
    private JLabel getJLabel4() {
        if (jLabel4 == null) {
            jLabel4 = new JLabel();
            jLabel4.setText(" m");
            jLabel4.setUI(new VMOLabelUI());
            jLabel4.setFont(VCOFonts.FIELDLABEL);
            jLabel4.setForeground(VCOColors.FIELDLABEL);
            jLabel4.setPreferredSize(new Dimension(FIELD_HEIGHT,FIELD_HEIGHT+2));
        }
        return jLabel4;
    }

    /**
     * This method initializes secondField
     *
     * @return javax.swing.JTextField
     */
    private JTextField getSecondField() {
        if (secondField == null) {
            secondField = createCommonTextField(2);
            secondField.setMinimumSize(new Dimension(FIELD_WIDTH,FIELD_HEIGHT));
            secondField.setPreferredSize(new Dimension(FIELD_WIDTH,FIELD_HEIGHT));
        }
        return secondField;
    }

    /**
     * This method initializes jLabel5
     *
     * @return javax.swing.JLabel
     */
    private JLabel getJLabel5() {
        if (jLabel5 == null) {
            jLabel5 = new JLabel(" s");
            jLabel5.setUI(new VMOLabelUI());
            jLabel5.setForeground(VCOColors.FIELDLABEL);
            jLabel5.setFont(VCOFonts.FIELDLABEL);
            jLabel5.setPreferredSize(new Dimension(FIELD_HEIGHT,FIELD_HEIGHT+2));
        }
        return jLabel5;
    }
    /**
     * Builds a centered numeric field prefilled with size zeros, for example "00" or "0000". Up
     * adds 1 and Down subtracts 1, or 10 with Shift held, through incrementField, which then wraps
     * the value into range.
     */
    private JTextField createCommonTextField(int size){
        StringBuffer buffer=new StringBuffer("");
        JTextField result=new JTextField("");
        for(int t=0;t<size;t++)
            buffer.append("0");
        result.setText(buffer.toString());
        result.setBorder(new LineBorder(VCOColors.FIELDBORDER_EDITABLE));
        result.setFont(VCOFonts.FIELD);
        result.setForeground(VCOColors.FIELDTEXT_EDITABLE);
        result.setHorizontalAlignment(SwingConstants.CENTER);
        result.addActionListener(this);
        result.addFocusListener(this);
        result.setOpaque(true);
        result.setUI(new VMOTextFieldUI());
        result.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                int inc=0;
                switch(e.getKeyCode()){
                    case KeyEvent.VK_UP:
                        inc=1;
                        break;
                    case KeyEvent.VK_DOWN:
                        inc=-1;
                        break;
                }
                if(inc!=0){
                    if(e.isShiftDown()){
                        inc*=10;
                    }
                    incrementField(result,inc);
                    e.consume();
                }
            }
        });
        return result;
    }
    /**
     * Shows d as seen in the default time zone.
     */
    public void setDate(Date d){
        Calendar c=Calendar.getInstance();
        c.setTime(d);
        setCalendar(c);
    }
    /**
     * Treats d as GMT and converts it with TimeHelper before display; null shows the current time
     * through setCalendar(null).
     */
    public void setGmtDate(Date d){
        if(d!=null){
            Calendar c=Calendar.getInstance();
            Date converted=TimeHelper.convertGmtToLocal(d);
            c.setTime(converted);
            setCalendar(c);
        }else{
            setCalendar(null);
        }
    }
    /**
     * Reverse of setGmtDate: reads the fields as local time and converts the result to GMT.
     */
    public Date getGmtDate(){
        Calendar c=getCalendar();
        Date d=c.getTime();
        return TimeHelper.convertLocalToGmt(d);
    }
    /**
     * Pushes each calendar field into its component, skipping date parts whose components were
     * never created, as in MODE_TIME. Hours, minutes and seconds go through touchField, so they
     * are wrapped and zero-padded (minute 5 shows as "05"), while day and year text is set
     * unpadded. A null calendar stands for the current time.
     */
    public void setCalendar(Calendar c){
        if(c==null)c= Calendar.getInstance();
        if(dayField!=null)
            dayField.setText(""+c.get(Calendar.DAY_OF_MONTH));
        if(monthComboBox!=null)
            monthComboBox.setSelectedIndex(c.get(Calendar.MONTH));
        if(yearField!=null)
            yearField.setText(""+c.get(Calendar.YEAR));
        setHour(c);
        minuteField.setText(""+c.get(Calendar.MINUTE));
        touchField(minuteField);
        secondField.setText(""+c.get(Calendar.SECOND));
        touchField(secondField);
        // The read-only label shows uneditableTitle when it is set, otherwise the formatted value.
        if(c!=null&&uneditableTitle==null)
            uneditableLabel.setText(formatDate(c.getTime()));
        else if(uneditableTitle!=null){
            uneditableLabel.setText(uneditableTitle);
        }else{
            uneditableLabel.setText("");
        }
    }
    /**
     * In 12-hour mode Calendar.HOUR yields 0 to 11, and touchField wraps 0 up to the maximum of
     * 12. So noon (HOUR 0, PM) shows as "12" with PM, and midnight shows as "12" with AM.
     */
    private void setHour(Calendar c){
        if(amPmMode){
            amPmCombo.setSelectedIndex(c.get(Calendar.AM_PM));
            hoursField.setText(""+c.get(Calendar.HOUR));
            touchField(hoursField);
        }else{
            hoursField.setText(""+c.get(Calendar.HOUR_OF_DAY));
            touchField(hoursField);
        }
    }
    /**
     * Inverse of setHour: hour text 12 becomes Calendar.HOUR 0 before the AM/PM index is applied,
     * so "12" PM gives 12:00 and "12" AM gives 00:00. Non-numeric hour text throws
     * NumberFormatException.
     */
    private void fillHour(Calendar c){
        if(hoursField!=null){
            if(amPmMode){
                int hour=Integer.parseInt(hoursField.getText());
                int ampm=amPmCombo.getSelectedIndex();
                if(hour==12)hour=0;
                c.set(Calendar.AM_PM,ampm);
                c.set(Calendar.HOUR,hour);
            }else{
                c.set(Calendar.HOUR_OF_DAY,Integer.parseInt(hoursField.getText()));
            }
        }
    }
    private String formatDate(Date d){
        if(mode==MODE_DATE_TIME)
            return fullDateFormat.format(d);
        else
            return timeDateFormat.format(d);
    }
    /**
     * Starts from a fixed reference instant and overwrites it with the value of each existing
     * component. Fields the panel lacks, such as the date parts in MODE_TIME and the milliseconds,
     * therefore come from that reference; if the parse fails, they come from the current time
     * instead. Text in any field read here must be numeric, or parseInt throws
     * NumberFormatException.
     */
    public Calendar getCalendar(){
        Calendar result=Calendar.getInstance();
        try{
            Date refDate=new SimpleDateFormat("yyyy.MM.dd HH:mm:SS.sss").
                parse("0000.00.00 00:00:00.000");
            result.setTime(refDate);
        }catch(ParseException e){
            e.printStackTrace();
        }
        // Calendar recomputes only when it is read, so setting the day before the month and year
        // does not clip it; day 31 followed by month index 0 stays January 31.
        if(dayField!=null)
            result.set(Calendar.DAY_OF_MONTH,
                Integer.parseInt(dayField.getText()));
        if(monthComboBox!=null)
            result.set(Calendar.MONTH,
                monthComboBox.getSelectedIndex());
        if(yearField!=null)
            result.set(Calendar.YEAR,
                Integer.parseInt(yearField.getText()));
        fillHour(result);
        if(minuteField!=null)
            result.set(Calendar.MINUTE,
                Integer.parseInt(minuteField.getText()));
        if(secondField!=null)
            result.set(Calendar.SECOND,
                Integer.parseInt(secondField.getText()));
        return result;
    }
    /**
     * Stand-alone demo that shows one field in a frame and fills it with the current time after
     * packing.
     */
    public static void main(String[] args){
        UIUtils.setDunesLookAndFeel();
        JFrame f=new JFrame();
        DateTimeField dtf=new DateTimeField();
        f.getContentPane().add(dtf);
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.pack();
        f.show();
        dtf.setCalendar(Calendar.getInstance());
    }
    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        // Enter in a field wraps its value into range and then moves focus to the next component.
        fieldChanged(e);
        FocusManager.getCurrentManager().focusNextComponent();
    }
    /* (non-Javadoc)
     * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
     */
    public void focusLost(FocusEvent e) {
        // fieldChanged returns false for the day and year fields, for unknown sources and whenever
        // the text was not a number; in those cases the text field receiving focus gets its text
        // selected.
        if(!fieldChanged(e)){
            if(e.getOppositeComponent() instanceof JTextField)
                ((JTextField)e.getOppositeComponent()).selectAll();
        }
    }
    /**
     * Wraps the number in f into min..max and reports whether the text parsed. A value below min
     * becomes max and one above max becomes min, so minute 60 shows "00" and -1 shows "59".
     * Unparseable text is selected and counts as 0, which is then wrapped like any value; single
     * digits are zero-padded, so 7 shows "07".
     */
    private boolean boundField(JTextField f,int min,int max){
        boolean result=true;
        int val=0;
        try{
            val=Integer.parseInt(f.getText());
        }catch(NumberFormatException e1){
            val=0;
            f.selectAll();
            result=false;
        }
        if(val<min){
                val=max;
                f.setText(""+max);
        }else if(val>max){
                val=min;
                f.setText(""+min);
        }
        if(val<10) f.setText("0"+val);
        return result;
    }
    /**
     * Adds value to the number in f, or resets unparseable text to 0, then runs the same range
     * check as a focus change by passing a synthetic event whose source is f.
     */
    protected void incrementField(JTextField f,int value){
        int val=0;
        try{
            val=Integer.parseInt(f.getText());
            val+=value;
        }catch(NumberFormatException e1){
            val=0;
        }
        f.setText(""+val);
        ComponentEvent e=new ComponentEvent(f,1);
        fieldChanged(e);
    }
    /**
     * Normalizes f's current text without changing its number; used after programmatic updates.
     */
    protected void touchField(JTextField f){
        ComponentEvent e=new ComponentEvent(f,1);
        fieldChanged(e);
    }
    /**
     * Dispatches on the event source. Day is wrapped into 1 to 31, hours into 1 to 12 or 0 to 23
     * depending on amPmMode, and minutes and seconds into 0 to 59; the year is only checked for
     * being a number and is selected when it is not. Returns true only for an hour, minute or
     * second whose text parsed.
     */
    public boolean fieldChanged(AWTEvent e){
        if(e.getSource().equals(dayField)){
            boundField(dayField,1,31);
        }else if(e.getSource().equals(yearField)){
            try{
                Integer.parseInt(yearField.getText());
            }catch(NumberFormatException e1){
                yearField.selectAll();
                return false;
            }
        }else if(e.getSource().equals(hoursField)){
            return boundField(hoursField,amPmMode?1:0,amPmMode?12:23);
        }else if(e.getSource().equals(minuteField)){
            return boundField(minuteField,0,59);
        }else if(e.getSource().equals(secondField)){
            return boundField(secondField,0,59);
        }
        return false;
    }
    /* (non-Javadoc)
     * @see java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent)
     */
    public void focusGained(FocusEvent e) {
        ((JTextField)e.getSource()).selectAll();
    }
    /**
     * Needs MODE_DATE_TIME, since only that mode creates dayField.
     */
    public void select(){
        dayField.selectAll();
    }
    /* (non-Javadoc)
     * @see javax.swing.JComponent#setEnabled(boolean)
     */
    public void setEnabled(boolean b) {
        Color c=Color.white;
        // The 1x1 grid holds one child: the editable panel when enabled, otherwise the read-only
        // label.
        remove(editablePanel);
        remove(uneditableLabel);
        if(b){
            add(editablePanel);
        }else{
            add(uneditableLabel);
        }
        // Revalidation lays out whichever child was just swapped in.
        this.revalidate();
        super.setEnabled(b);
    }
    /**
     * Reads the current value first, rebuilds the layout for the new mode and writes the value
     * back. Existing fields are reused, while a switch to MODE_DATE_TIME creates the date
     * components and fills them from the value read.
     */
    public void setMode(int m) {
        Calendar c=getCalendar();
        this.mode=m;
        this.initialize();
        if(c!=null) setCalendar(c);
        this.repaint();
    }
    public int getMode() {
        return mode;
    }
    /**
     * @param value SwingConstants.LEFT, SwingConstants.RIGHT or SwingConstants.CENTER
     */
    public void setHorizontalAlignement(int value) {
        // Values other than LEFT, RIGHT and CENTER are ignored.
        if(value==SwingConstants.LEFT){
            mainLayout.setAlignment(FlowLayout.LEFT);
            uneditableLabel.setHorizontalAlignment(SwingConstants.LEFT);
        }else if(value==SwingConstants.RIGHT){
            mainLayout.setAlignment(FlowLayout.RIGHT);
            uneditableLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        }else if(value==SwingConstants.CENTER){
            mainLayout.setAlignment(FlowLayout.CENTER);
            uneditableLabel.setHorizontalAlignment(SwingConstants.CENTER);
        }
    }
    public String getUneditableTitle() {
        return uneditableTitle;
    }
    /**
     * The title stays through later setCalendar calls; setting it to null lets the next
     * setCalendar show the formatted value again.
     */
    public void setUneditableTitle(String uneditableTitle) {
        this.uneditableTitle = uneditableTitle;
        uneditableLabel.setText(uneditableTitle);
    }
    /**
     * Acts only once the matching component exists; hourPanel always exists after construction.
     */
    public void setShowHours(boolean b) {
        if(hourPanel!=null){
            hourPanel.setVisible(b);
            jLabel3.setVisible(b);
        }
    }
    public void setShowMinutes(boolean b){
        if(minuteField!=null){
            minuteField.setVisible(b);
            jLabel4.setVisible(b);
        }
    }
    /**
     * setShowYear and setShowMonth each also hide one separator, jLabel and jLabel1 respectively,
     * whatever component sits beside it in the locale order.
     */
    public void setShowYear(boolean b){
        if(yearField!=null){
            yearField.setVisible(b);
            jLabel.setVisible(b);
        }
    }
    public void setShowMonth(boolean b) {
        if(monthComboBox!=null){
            monthComboBox.setVisible(b);
            jLabel1.setVisible(b);
        }
    }
    /**
     * Unlike setEnabled, this keeps the input panel visible and only changes the state of each
     * existing component: the combos through setEnabled, the text fields through
     * UIUtils.setComponentState.
     */
    public void setEditable(boolean editable){
        m_editable=editable;
        if(yearField!=null)
            UIUtils.setComponentState(yearField,editable);
        if(dayField!=null)
            UIUtils.setComponentState(dayField,editable);
        if(monthComboBox!=null)
            monthComboBox.setEnabled(editable);
        
        if(hoursField!=null)
            UIUtils.setComponentState(hoursField,editable);
        if(amPmCombo!=null)
            amPmCombo.setEnabled(editable);
        if(minuteField!=null)
            UIUtils.setComponentState(minuteField,editable);
        if(secondField!=null)
            UIUtils.setComponentState(secondField,editable);
    }
    
}
