// Stand-in for the host server's API (arc.files.Fi), written from the plugin's calls; see README.
package arc.files;

import arc.util.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** A file handle; failures surface as unchecked exceptions. */
public class Fi{
    private final File file;

    public Fi(String path){
        this(new File(path));
    }

    public Fi(File file){
        this.file = file;
    }

    public Fi child(String name){
        return new Fi(new File(file, name));
    }

    public Fi sibling(String name){
        return new Fi(new File(file.getParentFile(), name));
    }

    /**
     * A file with no parent folder gives null in this stub, while Arc's Fi falls back to a root or
     * empty-path handle.
     */
    @Nullable
    public Fi parent(){
        File parent = file.getParentFile();
        return parent == null ? null : new Fi(parent);
    }

    public String name(){
        return file.getName();
    }

    public String path(){
        return file.getPath().replace('\\', '/');
    }

    public boolean exists(){
        return file.exists();
    }

    public void mkdirs(){
        file.mkdirs();
    }

    public void copyTo(Fi dest){
        try{
            Files.copy(file.toPath(), dest.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }catch(IOException e){
            throw new UncheckedIOException(e);
        }
    }

    public String readString(){
        try{
            return Files.readString(file.toPath());
        }catch(IOException e){
            throw new UncheckedIOException(e);
        }
    }

    public void writeString(String text, boolean append, String charset){
        try(OutputStream out = new FileOutputStream(file, append)){
            out.write(text.getBytes(Charset.forName(charset)));
        }catch(IOException e){
            throw new UncheckedIOException(e);
        }
    }
}
