/*
 * Writes timestamped event records to one log file per month and keeps them in the shared list
 * hist, which add_log appends to and load_hist or load_hist_date clear and rebuild from disk. Each
 * record is eight text fields, each followed by a comma and a NUL character, then the end marker
 * "$D_END$" and a newline; load_hist_item parses exactly this layout. Log files sit under root_dir
 * plus "mhenv/.yomou/YMO!log", and root_dir is joined with no separator, so it must already end
 * with one.
 */
package mhe.mhenv_ymo;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class ymo_log {
    /**
     * Codes stored in a record's event field, written as decimal text.
     */
    static final int ev_download=0;
    static final int ev_read=1;
    static final int ev_change_state=2;

    /**
     * Records in memory, in the order they were added or read; loading always clears it first.
     */
    ArrayList<hist_item> hist=new ArrayList<hist_item>();

    /**
     * The file is chosen by the month of time1, and the record is written before it is added to
     * hist.
     */
    void add_log(String root_dir,String ncode,long time1,long time2,int event,long data1,long data2,String str1,String str2){
        Calendar ca=Calendar.getInstance();
        ca.setTimeInMillis(time1);
        int year=ca.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added; a time in the third month gives month 3 in
        // the file name.
        int month=ca.get(Calendar.MONTH)+1;
        ca.get(Calendar.DAY_OF_MONTH);
        // one log file per month
        String log_name=root_dir+"mhenv/.yomou"+"/YMO!log/YMO!"+year+"年"+month+"月.log";
        // fields are separated by ",\0", each record ends with "$D_END$\n"
        String str=time1+","+"\0"+time2+","+"\0"+ncode+","+"\0"+
                event+
                ","+"\0"+data1+","+"\0"+data2+","+"\0"+str1+","+"\0"+str2+","+"\0"+
                "$D_END$"+"\n";
        // Any encoding or write failure is only printed, so the caller cannot tell that the record
        // was not saved.
        try {
            byte[] data=str.getBytes("utf-8");
            append_data(log_name,data);
        }catch (Exception e){
            System.out.println("ymo log save error");
        }
        // The record goes into hist even when the disk write failed.
        hist_item item=new hist_item();
        item.time1=time1;
        item.time2=time2;
        item.ncode=ncode;
        item.event=event;
        item.data1=data1;
        item.data2=data2;
        item.str1=str1;
        item.str2=str2;
        hist.add(item);
    }

    /**
     * Appends the bytes to the file, creating missing parent folders; returns 1 on success and -1
     * for a null path or any exception.
     */
    int append_data(String file_path,byte[] data){
        if(file_path==null)return -1;
        try {
            File file=new File(file_path);
            File parent=file.getParentFile();
            if(parent!=null){
                if(!parent.exists()){
                    // A mkdirs failure is only printed; opening the stream then throws and the
                    // method returns -1.
                    if(!parent.mkdirs()){
                        System.out.println("mk dirs error:"+file_path);
                    }
                }
            }

            OutputStream os;
            // Opening with true appends, so earlier records in the month's file are kept.
            os=new FileOutputStream(file,true);
            try {
                os.write(data);
            } finally {
                os.close();
            }
        }catch (Exception e){
            System.out.println("sd write error:"+e);
            return -1;
        }
        return 1;
    }

    /**
     * Reads the whole file and adds each complete record to hist; if the read fails, str stays
     * empty and no record is added.
     */
    void load_hist_item(File file){
        String str="";
        try {
            byte[] buffer=new byte[(int)file.length()];
            InputStream ins=new FileInputStream(file);
            try{
                new DataInputStream(ins).readFully(buffer);
            }finally{
                try{
                    ins.close();
                }catch(Exception e){
                    System.out.println("file close error");
                }
            }
            str=new String(buffer,"utf-8");
        }catch(Exception e){
            System.out.println("sd open error:"+e);
        }
        // p0 marks the start of the next field; each separator is two characters, so p0 moves to
        // p1+2.
        int p0=0,p1;
        while(true){
            hist_item item=new hist_item();
            p1=str.indexOf(",\0",p0);
            if(p1<0)break;
            // A field that is not a number throws NumberFormatException out of this method;
            // records parsed before it stay in hist.
            item.time1 =Long.parseLong(str.substring(p0,p1));
            p0=p1+2;

            p1=str.indexOf(",\0",p0);
            if(p1<0)break;
            item.time2 =Long.parseLong(str.substring(p0,p1));
            p0=p1+2;

            p1=str.indexOf(",\0",p0);
            if(p1<0)break;
            item.ncode=str.substring(p0,p1);
            p0=p1+2;

            p1=str.indexOf(",\0",p0);
            if(p1<0)break;
            item.event=Integer.parseInt(str.substring(p0,p1));
            p0=p1+2;


            p1=str.indexOf(",\0",p0);
            if(p1<0)break;
            item.data1=Long.parseLong(str.substring(p0,p1));
            p0=p1+2;

            p1=str.indexOf(",\0",p0);
            if(p1<0)break;
            item.data2=Long.parseLong(str.substring(p0,p1));
            p0=p1+2;


            p1=str.indexOf(",\0",p0);
            if(p1<0)break;
            item.str1=str.substring(p0,p1);
            p0=p1+2;

            p1=str.indexOf(",\0",p0);
            if(p1<0)break;
            item.str2=str.substring(p0,p1);
            p0=p1+2;

            // An item is added only after all eight fields were found, so a cut-off final record
            // is dropped.
            hist.add(item);

            p1=str.indexOf("$D_END$\n",p0);
            if(p1<0)break;
            // 8 is the length of "$D_END$" plus the newline, so p0 lands on the next record's
            // first field.
            p0=p1+8;
            if(p0>=str.length())break;
        }
    }

    /**
     * Rebuilds hist from every monthly log file, in the order listFiles returns them, which is not
     * sorted by month.
     */
    void load_hist(String root_dir){
        hist.clear();
        String ymo_log_path=root_dir+"mhenv/.yomou"+"/YMO!log";
        File[] file_list=new File(ymo_log_path).listFiles();
        if(file_list==null){
            System.out.println("path not exist:"+ymo_log_path);
            return;
        }
        for(int t=0;t<file_list.length;t++){
            String file_name=file_list[t].getName();
            // Only names starting with "YMO!" that contain the year mark and end with the month
            // mark and ".log" are read; directories are skipped.
            if(file_name.startsWith("YMO!")&&file_name.indexOf("年")>0&&file_name.endsWith("月.log")) {
                if(file_list[t].isDirectory()){
                }else {
                    try {
                        load_hist_item(file_list[t]);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Like load_hist, but reads only files whose month lies between the months of time1 and time2,
     * both ends included.
     */
    void load_hist_date(String root_dir,long time1,long time2){
        hist.clear();
        String ymo_log_path=root_dir+"mhenv/.yomou"+"/YMO!log";
        File[] file_list=new File(ymo_log_path).listFiles();
        if(file_list==null){
            System.out.println("path not exist:"+ymo_log_path);
            return;
        }
        Calendar ca=Calendar.getInstance();
        ca.setTimeInMillis(time1);
        int year1=ca.get(Calendar.YEAR);
        int month1=ca.get(Calendar.MONTH)+1;
        ca.setTimeInMillis(time2);
        int year2=ca.get(Calendar.YEAR);
        int month2=ca.get(Calendar.MONTH)+1;

        for(int t=0;t<file_list.length;t++){
            String file_name=file_list[t].getName();
            if(file_name.startsWith("YMO!")&&file_name.indexOf("年")>0&&file_name.endsWith("月.log")) {
                try {
                    int y_idx=file_name.indexOf("年");
                    // Index 4 skips "YMO!", and the last five characters (month mark plus ".log")
                    // are cut off to leave the month digits.
                    String str_year=file_name.substring(4,y_idx);
                    String str_month=file_name.substring(y_idx+1,file_name.length()-5);
                    int year=Integer.parseInt(str_year);
                    int month=Integer.parseInt(str_month);
                    // year*100+month makes months comparable as numbers: year Y month 3 gives
                    // Y*100+3, which falls between Y*100+1 and Y*100+12.
                    int yearmonth1=year1*100+month1;
                    int yearmonth2=year2*100+month2;
                    int yearmonth=year*100+month;
                    if(yearmonth>=yearmonth1&&yearmonth<=yearmonth2){
                        if(file_list[t].isDirectory()){
                        }else {
                            try {
                                load_hist_item(file_list[t]);
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                }catch (Exception e){
                    System.out.println("ymo! log read error:"+file_name);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * One record, with fields in the same order as they are written to the file.
     */
    class hist_item{
        long time1,time2;
        String ncode;
        int event;
        long data1,data2;
        String str1,str2;
    }
}
