/*
 * Starts the Spring application, scanning the orange and mtn packages and enabling scheduling so
 * @Scheduled methods such as Retrait2.doWork start with the context. The static helpers manage
 * lock files at C:\macro\running\<filename>.lock: isRunning checks whether one exists, createFile
 * creates it and removeFile deletes it. Each helper logs failures instead of throwing.
 */
package com.cm.om;

import afrik.cm.om.utiles.BEUtilVue;
import afrik.cm.om.utiles.Log;

import java.io.File;
import java.io.IOException;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@Configuration
@EnableScheduling
@ComponentScan(basePackages = { "com.beldedor.orange.cmom", "com.beldedor.mtn.cmmtn" })
public class Main {

	static BEUtilVue utilVue = BEUtilVue.getInstance();

	public static void main(String[] args) {
		SpringApplication.run(Main.class, args);

	}

	// Returns true only if the lock file exists, no matter which process created it.
	public static Boolean isRunning(String filename) {
		
		File file =new File("C:\\macro\\running\\"+filename+".lock");
		
		if (file.exists()) {
			return true;
		}else {
			return false;
		}
		
		
	}
	
	
	// createNewFile creates the file atomically only if it is absent, so of two callers racing on
	// one name only one logs the creation; a missing folder ends in a logged IOException.
	public static void createFile(String filename) {
		
		 File file = new File( "C:\\macro\\running\\"+filename+".lock"); 
	        try {
	            // Tenter de créer le fichier
	            if (file.createNewFile()) {
	            	Log.logInfo("Fichier lock créé : " + file.getAbsolutePath());
	            } else {
	            	Log.logInfo("Le fichier lock existe déjà : " + file.getAbsolutePath());
	            }
	        } catch (IOException e) {
	        	Log.logInfo("Erreur lors de la création du fichier lock : " + e.getMessage());
	        }
	          
		
		
	}
	
	// A missing file or a failed delete is only logged, so the caller gets no sign of the outcome.
	public static void removeFile(String filename) {

		  File file = new File("C:\\macro\\running\\"+filename+".lock"); 

	        try {
	            // Vérifier si le fichier existe
	            if (file.exists()) {
	                // Tenter de supprimer le fichier
	                if (file.delete()) {
	                	Log.logInfo("Fichier lock supprimé avec succès : " + file.getAbsolutePath());
	                } else {
	                	Log.logInfo("Échec de la suppression du fichier lock : " + file.getAbsolutePath());
	                }
	            } else {
	            	Log.logInfo("Le fichier lock n'existe pas : " + file.getAbsolutePath());
	            }
	        } catch (Exception e) {
	        	Log.logInfo("Erreur lors de la suppression du fichier lock : " + e.getMessage());
	        }
	}

}
